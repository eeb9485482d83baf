package com.elrotia.noellay.photopette.controller.dialog_fragment;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.elrotia.noellay.photopette.R;
import com.elrotia.noellay.photopette.helpers.FileHelper;

/**
 * Shows a result's photo. The host activity adds it over android.R.id.content, below its toolbar,
 * and closes it with Up. The argument "photo" is the stored path (see CommonHelper.setUpPhoto).
 */
public class PhotoDialogFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo_dialog, container, false);
        ImageView ivPhoto = view.findViewById(R.id.ivPhoto);
        ivPhoto.setImageBitmap(BitmapFactory.decodeFile(FileHelper.readFile(getArguments().getString("photo")).getPath()));
        return view;
    }
}
