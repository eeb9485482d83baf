package com.elrotia.noellay.photopette.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import androidx.core.content.FileProvider;

import com.elrotia.noellay.photopette.util.Logs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;

/**
 * Class FileHelper
 * <P> Helper class that have
 * <ul>
 * <li>External storage for images and text</li>
 * <li>Read and write files from and to storage</li>
 * </ul> </P>
 */
public class FileHelper {

    private final static String CLASS_TAG = "FileHelper";


    /**
     * Writes the data into a file inside the Photopette folder of the external storage.
     *
     * @param c:       the context.
     * @param dataStr: the data to store into the file.
     * @return Uri: the Uri of the file that was writen, or null when it could not be opened.
     */

    public static Uri prepareFile(Context c, String filename, String fileExtension, String dataStr) {
        FileOutputStream fos = null;
        File file = null;

        File sdCard = Environment.getExternalStorageDirectory();

        if (sdCard.canWrite()) {

            File dir = new File(sdCard.getAbsolutePath() +

                    "/" + "Photopette");

            dir.mkdirs();

            file = new File(dir, filename + fileExtension);

            try {

                fos = new FileOutputStream(file);

            } catch (FileNotFoundException e) {

                e.printStackTrace();
                return null;

            }

            try {

                fos.write(dataStr.getBytes());

            } catch (IOException e) {

                e.printStackTrace();

            }

            try {

                fos.close();

            } catch (IOException e) {

                e.printStackTrace();

            }

        }

        // When the storage root isn't writable, nothing is written and null is returned.
        return file == null ? null : Uri.fromFile(file);

    }

    /**
     * Writes the data into a file in the external files directory of the app.
     */

    public static final File createAndWriteFile(Context c, String filename, String fileExtension, String dataStr) {

        File file = null;
        String path;

        try {
            path = FileHelper.getFilePath(c);

            file = new File(path, filename + fileExtension);
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(dataStr.getBytes());
            fos.close();

        } catch (IOException e) {
            Log.v("Error", "Can't create file! " + e);
        }

        return file;
    }


    /**
     * Builds the File for the given directory, name and extension.
     * Slashes in the name are replaced by spaces.
     *
     * @param filePath:      The path of the file where it is stored.
     * @param filename:      The name of the file;
     * @param fileExtension: The file extension.
     */

    public static final File readFile(String filePath, String filename, String fileExtension) {


        // Same slash rule as createFile: "Run/1" with ".txt" becomes "Run 1.txt" inside filePath.
        String name = filename.replace("/", " ");


        return new File(filePath, name + fileExtension);

    }

    /**
     * Resolves a path under /external_files to a File in the external storage.
     */

    public static File readFile(String fileUri){

        // Every "/external_files" in the string is replaced, not only a leading one.
        // "/external_files/Photopette/a.txt" becomes the storage root + "/Photopette/a.txt".
        String filepath = fileUri.replace("/external_files", Environment.getExternalStorageDirectory().getAbsolutePath());

        File file = null;

        try{
            file = new File(filepath);
        }catch (Exception e) {
            Log.d(CLASS_TAG, "Error readFile(String)", e);
        }

        return file;
    }

    /**
     * Delete file not in External Storage
     * <p>It will delete the file at the address provided.</p>
     * <p></p>
     * @param fileUri       the address of the file to be deleted
     * @return              boolean
     * <p>{@code true} when successfully delete file</p>
     */

    public static final boolean deleteFile(String fileUri){

        String filepath = fileUri.replace("/external_files", Environment.getExternalStorageDirectory().getAbsolutePath());

        try{
            File file = new File(filepath);
            return file.delete();
        }catch (Exception e) {
            Log.d(CLASS_TAG, "Error readFile(String)", e);
        }
        return false;

    }


    /**
     * Deletes the files with the given extension from the Photopette folder and from
     * the external files directory.
     *
     * @param c
     * @return
     */

    public static final boolean deleteFiles(Context c, String fileExtension) {
        return deleteFiles(c, fileExtension, null);
    }

    /**
     * Delete all files with the extension from the Photopette folder and from a specific folder inside external files directory.
     * <p></p>
     * @param c                         the source class
     * @param fileExtension             file extension to differentiate the type of file to be deleted
     * @param externalFolderName        name of external folder
     * @return                          boolean
     * <p>{@code true}                          no exception occurred</p>
     * <p>{@code false}                         occurs an exception</p>
     */

    public static final boolean deleteFiles(Context c, final String fileExtension, String externalFolderName) {
        String dir;

        try {
            File extStore = Environment.getExternalStorageDirectory();

            // First try to remove file from /Photopette
            if (extStore.canWrite()) {
                dir = extStore.getAbsolutePath() + "/Photopette/";

                File directory = new File(dir);

                if (directory.exists()) {

                    File[] files = directory.listFiles(new GenericExtFilter(fileExtension));

                    if (files != null) {
                        for (File file : files) {

                            // Directories are skipped even when their names end with the
                            // extension.
                            if (!file.isDirectory()) {
                                // The delete result is only logged. A true return from this method
                                // means no exception, not that every file was removed.
                                Log.d("TAG", "Deleted:" + file.delete());
                            }
                        }
                    }
                }
            }

            // Second try to remove from external files drive folder
            File folderDir = c.getExternalFilesDir(externalFolderName);
            // A null externalFolderName lists the root of the app's external files directory, not
            // a subfolder.
            if (folderDir.canWrite()){
                File[] files = folderDir.listFiles(new GenericExtFilter(fileExtension));

                if (files != null) {
                    for (File file : files) {

                        if (!file.isDirectory()) {
                            Log.d("TAG", "Deleted:" + file.delete());
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(CLASS_TAG, String.format("deleteFiles from %s",externalFolderName),e);
            return false;
        }

        return true;
    }

    /**
     * Matches by name suffix only. ".csv" matches "x.old.csv", and an empty extension matches
     * every file.
     */
    private final static class GenericExtFilter implements FilenameFilter {

        private final String ext;

        public GenericExtFilter(String ext) {
            this.ext = ext;
        }

        @Override
        public boolean accept(File dir, String name) {
            return (name.endsWith(ext));
        }
    }


    /**
     * Copies inputPath + inputFile to outputPath + inputFile.
     */


    public static final void copyFile(String inputPath, String inputFile, String outputPath) {

        InputStream in = null;
        OutputStream out = null;
        try {

            //create output directory if it doesn't exist
            File dir = new File (outputPath);
            if (!dir.exists())
            {
                dir.mkdirs();
            }


            in = new FileInputStream(inputPath + inputFile);
            // Paths are joined with no separator, so outputPath needs a trailing one: "/a/b/" +
            // "x.txt".
            out = new FileOutputStream(outputPath + inputFile);

            byte[] buffer = new byte[1024];
            int read;
            // Only the count actually read is written, since the last chunk is usually shorter
            // than 1024 bytes.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();

            // write the output file (You have now copied the file)
            out.flush();
            out.close();

        }  catch (FileNotFoundException fnfe1) {
            Log.e("tag", fnfe1.getMessage());
        }  catch (Exception e) {
            Log.e("tag", e.getMessage());
        }
    }


    /**
     * Creates a new temporary file in the external files directory and writes the data into it.
     *
     * @param filePath   The Project Name of the file.
     * @param data_param The data to write.
     */

    public static final Uri createAndWriteTempFile(Context c, String filePath, String ext, String data_param) {

        File f = null;

        try {

            f = FileHelper.createTemporaryFile(c, filePath + " ", ext);
            f.setReadable(true, false);
            // createTempFile reserves a unique name. The empty file is then deleted, and the
            // FileOutputStream below creates it again at the same path.
            f.delete();

            FileOutputStream fos = new FileOutputStream(f);
            fos.write(data_param.getBytes());
            fos.close();


        } catch (java.io.IOException e) {
            Log.v("Error", "Can't create file! " + e);
        } catch (Exception e) {
            Log.v("Error", "Can't create file!");
        }

        // If creating the file threw, f is still null and null is returned. The authority
        // must match the FileProvider declared as package name + ".provider".
        return f == null ? null : FileProvider.getUriForFile(c, c.getApplicationContext().getPackageName() + ".provider", f);
    }


    /**
     * Creates a temporary text file in the external files directory and writes the data into it.
     */


    public static final File createAndWriteTxtFile(Context c, String projName, String ext, String dataInfo) {
        return  createAndWriteTxtFile(c, projName, ext, dataInfo, null);
    }

    public static final File createAndWriteTxtFile(Context c, String projName, String ext, String dataInfo, String storagePath) {

        File f = null;

        try {

            f = FileHelper.createTemporaryFile(c, projName + " ", ext, storagePath);
            FileWriter fw = new FileWriter(f);
            fw.write(dataInfo);
            fw.close();

        } catch (Exception e) {
            Log.e(CLASS_TAG, "Error while createAndWriteTxtFile",e);
        }

        return f;
    }

    /**
     * Delete the file from an external source.
     * <p></p>
     * @param c             The source class that call the method
     * @param filename      The filename of the file
     * @param fileExtension The fileExtension of the file
     * @return              boolean
     * <p>{@code true} if <b>filename + fileExtension</b> successfully deleted from the external storage space</p>
     * <p>{@code false} when failed to delete <b>filename + fileExtension</b> from the external storage space and also when the exception is thrown.</p>
     */

    public static final boolean deleteFile(Context c, String filename, String fileExtension) {
        return deleteFile(c, filename, fileExtension, null);
    }

    /**
     * Delete the file from an external source.
     * <p></p>
     * @param c                         The source class that call the method
     * @param filename                  The filename of the file
     * @param fileExtension             The fileExtension of the file
     * @param externalFolderName        The folder name in external file directory
     * @return                          boolean
     * <p>{@code true} if <b>filename + fileExtension</b> successfully deleted from the external storage space</p>
     * <p>{@code false} when failed to delete <b>filename + fileExtension</b> from the external storage space and also when the exception is thrown.</p>
     */

    public static final boolean deleteFile(Context c, String filename, String fileExtension, String externalFolderName) {

        File file = null;

        // Name and extension are joined with no separator, so the extension must carry its own
        // dot.
        filename = filename + fileExtension;

        try {

            File sdCard = Environment.getExternalStorageDirectory();

            // First look for the file directly in the external storage directory.
            file = new File(sdCard, filename);

            // The storage root is checked first. The app folder is only searched when the root has
            // no such file, so a name present in both loses only the root copy per call.
            if (file.exists()) {
                return file.delete();

            } else {
                File folderDirectory = c.getExternalFilesDir(externalFolderName);

                file = new File(folderDirectory, filename);

                if (file.exists()) {
                    return file.delete();
                }
            }


        } catch (Exception e) {
            Log.e(CLASS_TAG, String.format("deleteFile from %s, throw exception",externalFolderName), e);
        }

        return false;
    }

    /**
     * Delete folder recursively
     * <p></p>
     * @param dir       File to be deleted
     */

    public static final void deleteDirectory(File dir)  {
        try {
            // Removes the directory and all its contents. An IOException is only logged, and some
            // files may already be gone.
            FileUtils.deleteDirectory(dir);
        } catch (IOException e) {
            Logs.showInfoLog("IOEXception", "" + e);
        }
    }

    // Method returns path to file
    public static final String getFilePath(Context c) {
        return getFilePath(c, null);
    }

    public static final String getFilePath(Context c, String externalFileLocation) {
        // null gives the root of the app's external files directory. A name such as
        // DIRECTORY_PICTURES gives that subfolder.
        return c.getExternalFilesDir(externalFileLocation).getAbsolutePath();
    }

    public static final Uri createFile(Context c, String filename, String fileExtension) {
        return createFile(c, filename, fileExtension, null);
    }

    /**
     * Create a new temporary file in the external files directory.
     *
     * @param c             Context of the calling class.
     * @param filename      Filename for the new file.
     * @param fileExtension file extension to be used. (.jpg or .txt)
     * @return Uri of the new file through the FileProvider.
     */

    public static final Uri createFile(Context c, String filename, String fileExtension, @Nullable String externalStorageDirectory) {

        // A bare extension gets a dot: "txt" becomes ".txt". The check is contains, not
        // startsWith, so anything already holding a dot is kept as it is.
        if (!fileExtension.contains(".")) {
            fileExtension = "." + fileExtension;
        }

        File file = null;

        try {

            // Slashes would make part of the name a subdirectory, so "A/B" becomes "A B".
            filename = filename.replace("/", " ");
            file = createTemporaryFile(c, filename, fileExtension, externalStorageDirectory);
            Log.d(CLASS_TAG, String.format("creating file name %s, at %s", filename + fileExtension, file.getPath()));

        } catch (Exception e) {
            Log.e(CLASS_TAG, "Exception at createFile", e);
        }

        // provider key is used to connect file to android
        return FileProvider.getUriForFile(c, c.getApplicationContext().getPackageName()
                + ".provider", file);
    }

    public static final Uri createAndWriteFile(Context context, String filename, String fileExtension, byte[] dataBuffer) {
        return createAndWriteFile(context,filename,fileExtension,dataBuffer,null);
    }

    public static final Uri createAndWriteFile(Context context, String filename, String fileExtension, byte[] dataBuffer, String externalFilesDirName) {

        File file = null;
        FileOutputStream fos;

        try {

            // The space keeps the name apart from the number createTempFile adds.
            // createAndWriteStringFile passes the name without it.
            file = createTemporaryFile(context, filename + " ", fileExtension,externalFilesDirName);
            fos = new FileOutputStream(file);

            fos.write(dataBuffer);
            fos.close();

        } catch (Exception e) {
            Log.e(CLASS_TAG, "Error while createAndWriteFile", e);
        }

        return FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
    }

    public static final Uri createAndWriteStringFile(Context c, String filename, String fileExtension, String dataStr) {
        return createAndWriteStringFile(c,filename,fileExtension, dataStr,null);
    }

    public static final Uri createAndWriteStringFile(Context c, String filename, String fileExtension, String dataStr, String externalFilesDirName) {

        File file = null;
        FileOutputStream fos;

        try {

            file = createTemporaryFile(c, filename, fileExtension,externalFilesDirName);
            fos = new FileOutputStream(file);

            fos.write(dataStr.getBytes());
            fos.close();

        } catch (Exception e) {
            Log.e(CLASS_TAG, "Error while createAndWriteStringFile", e);
        }

        // null when the file could not be created.
        return file == null ? null : FileProvider.getUriForFile(c, c.getApplicationContext().getPackageName() + ".provider", file);
    }

    public static File createTemporaryFile(Context c, String filename, String fileExtension) throws IOException {
        return createTemporaryFile(c,filename,fileExtension,null);
    }

    /**
     * Create Temporary File
     * <P> This method creates a temporary file in the external files directory of the Application.
     *
     * @param c             context.
     * @param filename      name of file. (Addon file extension)
     * @param fileExtension the file extension.
     * @return
     * @throws IOException
     */
    public static File createTemporaryFile(Context c, String filename, String fileExtension, String externalFileDirName) throws IOException {

        File folderDirectory = c.getExternalFilesDir(externalFileDirName);

        // The directory checks here only log. Failures to create the file come out of
        // createTempFile as IOException for the caller to handle.
        if (folderDirectory.canWrite()) {

            File directory = new File(folderDirectory.getPath());

            if (!directory.exists()) {
                if (!directory.mkdirs()) {
                    Logs.showInfoLog("Error", "failed to create directory");
                }
            } else {

                Logs.showInfoLog("Yes", "file exists");
            }
        }

        // File.createTempFile inserts a generated number between prefix and suffix, so the name is
        // never exactly filename + extension. The prefix must be at least three characters or it
        // throws IllegalArgumentException. The space some callers append separates the name from
        // that number.
        return File.createTempFile(filename, fileExtension, folderDirectory);
    }

    public static boolean fileExist(String fname) {

        // Returns false whenever the storage root isn't writable, even if fname exists.
        if (Environment.getExternalStorageDirectory().canWrite()) {
            File file = new File(fname);
            return file.exists();
        }
        return false;
    }

    /**
     * This will get the bitmap from the View and save it at return a URI
     * If there is a File saved at the same name it will overwrite it.
     *
     * @param c  the Activity class.
     * @param dV the view that needs to be saved as a file.
     * @return URI of the imageFile, or null when the pictures directory did not exist yet.
     */

    public static final Uri getJpgUriFromView(Context c, View dV, String methodName) {

        File f = new File(getFilePath(c, Environment.DIRECTORY_PICTURES));

        // The first call with no Pictures folder only creates it and returns null. The image is
        // saved on a later call.
        if (f.exists()) {

            String path = f.getPath() + File.separator + methodName + ".jpg";

            File imageFile = new File(path);

            Bitmap bitmap = getBitmapFromView(dV);

            try {
                // createNewFile returns false for an existing file. The stream then truncates it,
                // so the same methodName overwrites the earlier image.
                imageFile.createNewFile();

                FileOutputStream ostream = new FileOutputStream(imageFile);

                // PNG is lossless, so the quality value 100 is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);

                ostream.flush();
                ostream.close();

            } catch (IOException e) {
                e.printStackTrace();
                Log.i("TAG", "There was an issue saving the image.");
            }

            // The scan makes the saved image visible to the media store. The callback does
            // nothing.
            scanGallery(c, imageFile.getAbsolutePath());
            return FileProvider.getUriForFile(c, c.getApplicationContext().getPackageName() + ".provider", imageFile);

        } else {
            // if file doesn't exists, then create it
            if (!f.mkdirs()) {

                Log.i("FileHelper", "Can't create directory to save the image");
            }

        }

        return null;
    }

    /**
     * Get a bitmap of the current view.
     *
     * @param view
     * @return
     */
    private static final Bitmap getBitmapFromView(View view) {
        //Define a bitmap with the same size as the view
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        //Bind a canvas to it
        Canvas canvas = new Canvas(returnedBitmap);
        //Get the view's background
        Drawable bgDrawable = view.getBackground();
        // Without a background drawable, white is painted, so transparent areas come out white.
        if (bgDrawable != null) {
            //has background drawable, then draw it on the canvas
            bgDrawable.draw(canvas);
        } else {
            //does not have background drawable, then draw white background on the canvas
            canvas.drawColor(Color.WHITE);
        }

        // draw the view on the canvas
        view.draw(canvas);
        //return the bitmap
        return returnedBitmap;
    }

    private static final void scanGallery(Context cntx, String path) {

        try {
            MediaScannerConnection.scanFile(cntx, new String[]{path}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
