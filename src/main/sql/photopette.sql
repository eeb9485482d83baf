-- Schema and built-in rows of assets/databases/photopette.db, the database that
-- helpers/DatabaseHelper (SQLiteAssetHelper) copies on first use. The build makes the file with
--   sqlite3 photopette.db < src/main/sql/photopette.sql

-- DatabaseHelper.DATABASE_VERSION
PRAGMA user_version = 12;

CREATE TABLE datasets (
    datasetID INTEGER PRIMARY KEY AUTOINCREMENT,
    datasetName TEXT,
    measurementTypeID INTEGER,
    measurementTypeName TEXT,
    setValue REAL,
    unit TEXT,
    calibrated INTEGER,
    equationName TEXT,
    deviceType TEXT,
    equation TEXT,
    equationToShow TEXT,
    standardCurve TEXT
);

CREATE TABLE datasetResult (
    datasetResultID INTEGER PRIMARY KEY AUTOINCREMENT,
    photo TEXT NOT NULL DEFAULT '',
    notes TEXT NOT NULL DEFAULT '',
    temperature REAL,
    concentration REAL,
    dateTime TEXT,
    latitude TEXT,
    longitude TEXT,
    deviceName TEXT,
    warning TEXT,
    status INTEGER,
    isAutoZero INTEGER,
    isMetalTip INTEGER,
    datasetID INTEGER
);

CREATE TABLE wavelengthResult (
    wavelengthResultID INTEGER PRIMARY KEY AUTOINCREMENT,
    absorbance REAL,
    transmittance REAL,
    wavelengthName INTEGER,
    datasetResultID INTEGER
);

CREATE TABLE devices (
    deviceAddress TEXT,
    deviceName TEXT,
    deviceConvenienceName TEXT
);

-- Built-in types. type: 1 group, 2 standalone, 3 member of the group named by groupID.
-- deviceType: device IDs, comma-separated. wavelengthID (LEDs lit), wavelengthToShow and
-- wavelengthToCalculate (A1, A2, ... in order) are 3-digit wavelengths run together.
-- factorName: 1 concentration, 2 ratio, 3 cell count, 9 dry weight (MeasurementTypeHelper).
-- calibrationType 1/2 (standard curve) is set only by device calibration.
-- measurementTypeID is not the rowid: the rows are read in the order they are inserted.
CREATE TABLE measurementTypes (
    measurementTypeID INTEGER NOT NULL UNIQUE,
    measurementTypeName TEXT,
    factorName INTEGER,
    unit TEXT,
    equation TEXT,
    factorAvailable INTEGER,
    wavelengthToCalculate INTEGER,
    wavelengthID TEXT,
    dateTime TEXT DEFAULT '',
    createdBy TEXT DEFAULT '',
    reference TEXT DEFAULT '',
    instruction TEXT DEFAULT '',
    pinID INTEGER DEFAULT 0,
    deviceAddress TEXT,
    deviceType TEXT,
    standardCurve TEXT,
    rSquare REAL,
    equationToShow TEXT,
    calibrationType INTEGER,
    wavelengthToShow TEXT,
    type INTEGER,
    groupID INTEGER
);

-- User methods and groups; the first one gets ID 48 (DatabaseHelper.setMeasurementType).
CREATE TABLE methodType (
    measurementTypeID INTEGER PRIMARY KEY AUTOINCREMENT,
    measurementTypeName TEXT,
    factorName INTEGER,
    unit TEXT,
    equation TEXT,
    factorAvailable INTEGER,
    wavelengthToCalculate INTEGER,
    wavelengthID TEXT,
    dateTime TEXT,
    createdBy TEXT,
    reference TEXT,
    instruction TEXT,
    pinID INTEGER,
    deviceType TEXT,
    standardCurve TEXT,
    rSquare REAL,
    equationToShow TEXT,
    calibrationType INTEGER,
    wavelengthToShow TEXT,
    type INTEGER,
    groupID INTEGER
);

-- Standard points of a type or method with calibrationType 1 or 2.
CREATE TABLE methodTypeData (
    methodTypeDataID INTEGER PRIMARY KEY AUTOINCREMENT,
    absorbance REAL,
    concentration REAL,
    measurementTypeID INTEGER
);

-- Device calibration types, inserted first: for devices 3001 and 4001 they must be the first
-- rows of MeasurementTypeHelper.measurementTypes, which also holds every group
-- (CalibrationMethodActivity, MainActivity). Equation "1" means not calibrated.
INSERT INTO measurementTypes (measurementTypeID, measurementTypeName, type, groupID, deviceType,
        wavelengthID, wavelengthToCalculate, wavelengthToShow, equation, equationToShow, unit,
        factorName, factorAvailable, calibrationType) VALUES
    (45, 'Turbidity (570 nm)', 2, 0, '3001', '570', 570, '570', '1', 'A1', 'NTU', 0, 0, 0),
    (46, 'Turbidity (850 nm)', 2, 0, '3001', '850', 850, '850', '1', 'A1', 'NTU', 0, 0, 0),
    (47, 'Nickel', 2, 0, '4001', '393515', 393515, '393', '1', '(A1-A2)', 'g/L', 0, 0, 0);

-- 260 and 280 nm: devices 1001 and 103001. Factors are for a 1 cm path.
INSERT INTO measurementTypes (measurementTypeID, measurementTypeName, type, groupID, deviceType,
        wavelengthID, wavelengthToCalculate, wavelengthToShow, equation, equationToShow, unit,
        factorName, factorAvailable, calibrationType) VALUES
    (1, 'Nucleic acids', 1, 0, '1001,103001', '260', 260, '260', '', NULL, '', 0, 0, 0),
    (2, 'dsDNA', 3, 1, '1001,103001', '260', 260, '260', 'A1*50', 'A1*50', 'ng/µL', 1, 1, 0),
    (3, 'ssDNA', 3, 1, '1001,103001', '260', 260, '260', 'A1*33', 'A1*33', 'ng/µL', 1, 1, 0),
    (4, 'RNA', 3, 1, '1001,103001', '260', 260, '260', 'A1*40', 'A1*40', 'ng/µL', 1, 1, 0),
    (5, 'A260/A280', 2, 0, '1001,103001', '260280', 260280, '260280', 'A1/A2', 'A1/A2', '', 2, 1, 0),
    (6, 'Nucleotides', 1, 0, '1001,103001', '260', 260, '260', '', NULL, '', 0, 0, 0),
    (7, 'ATP', 3, 6, '1001,103001', '260', 260, '260', 'A1/15.4', 'A1/15.4', 'mmol/L', 1, 1, 0),
    (8, 'ADP', 3, 6, '1001,103001', '260', 260, '260', 'A1/15.4', 'A1/15.4', 'mmol/L', 1, 1, 0),
    (9, 'AMP', 3, 6, '1001,103001', '260', 260, '260', 'A1/15.4', 'A1/15.4', 'mmol/L', 1, 1, 0),
    (10, 'Adenosine', 3, 6, '1001,103001', '260', 260, '260', 'A1/15.4', 'A1/15.4', 'mmol/L', 1, 1, 0),
    (11, 'NAD+', 3, 6, '1001,103001', '260', 260, '260', 'A1/18.0', 'A1/18.0', 'mmol/L', 1, 1, 0),
    (12, 'NADP+', 3, 6, '1001,103001', '260', 260, '260', 'A1/18.0', 'A1/18.0', 'mmol/L', 1, 1, 0),
    (13, 'Coenzyme A', 3, 6, '1001,103001', '260', 260, '260', 'A1/16.4', 'A1/16.4', 'mmol/L', 1, 1, 0),
    (14, 'Acetyl-CoA', 3, 6, '1001,103001', '260', 260, '260', 'A1/16.4', 'A1/16.4', 'mmol/L', 1, 1, 0),
    (15, 'Proteins', 1, 0, '1001,103001', '280', 280, '280', '', NULL, '', 0, 0, 0),
    (16, 'Protein A280', 3, 15, '1001,103001', '280', 280, '280', 'A1', 'A1', 'mg/mL', 1, 1, 0),
    (17, 'BSA', 3, 15, '1001,103001', '280', 280, '280', 'A1/0.667', 'A1/0.667', 'mg/mL', 1, 1, 0),
    (18, 'IgG', 3, 15, '1001,103001', '280', 280, '280', 'A1/1.37', 'A1/1.37', 'mg/mL', 1, 1, 0),
    (19, 'Lysozyme', 3, 15, '1001,103001', '280', 280, '280', 'A1/2.64', 'A1/2.64', 'mg/mL', 1, 1, 0),
    (20, 'Tryptophan', 3, 15, '1001,103001', '280', 280, '280', 'A1/5.5', 'A1/5.5', 'mmol/L', 1, 1, 0),
    (21, 'Protein (Warburg-Christian)', 3, 15, '1001,103001', '260280', 260280, '260280', '1.55*A2-0.76*A1', '1.55*A2-0.76*A1', 'mg/mL', 1, 1, 0);

-- 600 nm: devices 1001 and 2001.
INSERT INTO measurementTypes (measurementTypeID, measurementTypeName, type, groupID, deviceType,
        wavelengthID, wavelengthToCalculate, wavelengthToShow, equation, equationToShow, unit,
        factorName, factorAvailable, calibrationType) VALUES
    (22, 'Cell density (OD600)', 1, 0, '1001,2001', '600', 600, '600', '', NULL, '', 0, 0, 0),
    (23, 'E. coli', 3, 22, '1001,2001', '600', 600, '600', 'A1*8E8', 'A1*8E8', 'cells/mL', 3, 1, 0),
    (24, 'Yeast (S. cerevisiae)', 3, 22, '1001,2001', '600', 600, '600', 'A1*3E7', 'A1*3E7', 'cells/mL', 3, 1, 0),
    (25, 'Dry cell weight (E. coli)', 3, 22, '1001,2001', '600', 600, '600', 'A1*0.39', 'A1*0.39', 'g/L', 9, 1, 0);

-- 340 nm: device 2001. NAD(P)H formed: A340/6.22 = mmol/L; 12.44 where two form per analyte.
INSERT INTO measurementTypes (measurementTypeID, measurementTypeName, type, groupID, deviceType,
        wavelengthID, wavelengthToCalculate, wavelengthToShow, equation, equationToShow, unit,
        factorName, factorAvailable, calibrationType) VALUES
    (26, 'NADH', 2, 0, '2001', '340', 340, '340', 'A1/6.22', 'A1/6.22', 'mmol/L', 1, 1, 0),
    (27, 'NADPH', 2, 0, '2001', '340', 340, '340', 'A1/6.22', 'A1/6.22', 'mmol/L', 1, 1, 0),
    (28, 'Enzymatic assays (340 nm)', 1, 0, '2001', '340', 340, '340', '', NULL, '', 0, 0, 0),
    (29, 'D-Glucose', 3, 28, '2001', '340', 340, '340', 'A1/6.22', 'A1/6.22', 'mmol/L', 1, 1, 0),
    (30, 'D-Fructose', 3, 28, '2001', '340', 340, '340', 'A1/6.22', 'A1/6.22', 'mmol/L', 1, 1, 0),
    (31, 'Sucrose', 3, 28, '2001', '340', 340, '340', 'A1/6.22', 'A1/6.22', 'mmol/L', 1, 1, 0),
    (32, 'Lactose', 3, 28, '2001', '340', 340, '340', 'A1/6.22', 'A1/6.22', 'mmol/L', 1, 1, 0),
    (33, 'Maltose', 3, 28, '2001', '340', 340, '340', 'A1/12.44', 'A1/12.44', 'mmol/L', 1, 1, 0),
    (34, 'D-Gluconic acid', 3, 28, '2001', '340', 340, '340', 'A1/6.22', 'A1/6.22', 'mmol/L', 1, 1, 0),
    (35, 'D-Sorbitol', 3, 28, '2001', '340', 340, '340', 'A1/6.22', 'A1/6.22', 'mmol/L', 1, 1, 0),
    (36, 'Glycerol', 3, 28, '2001', '340', 340, '340', 'A1/6.22', 'A1/6.22', 'mmol/L', 1, 1, 0),
    (37, 'Ethanol', 3, 28, '2001', '340', 340, '340', 'A1/12.44', 'A1/12.44', 'mmol/L', 1, 1, 0),
    (38, 'Acetaldehyde', 3, 28, '2001', '340', 340, '340', 'A1/6.22', 'A1/6.22', 'mmol/L', 1, 1, 0),
    (39, 'Formic acid', 3, 28, '2001', '340', 340, '340', 'A1/6.22', 'A1/6.22', 'mmol/L', 1, 1, 0),
    (40, 'L-Lactic acid', 3, 28, '2001', '340', 340, '340', 'A1/6.22', 'A1/6.22', 'mmol/L', 1, 1, 0),
    (41, 'D-Lactic acid', 3, 28, '2001', '340', 340, '340', 'A1/6.22', 'A1/6.22', 'mmol/L', 1, 1, 0),
    (42, 'L-Malic acid', 3, 28, '2001', '340', 340, '340', 'A1/6.22', 'A1/6.22', 'mmol/L', 1, 1, 0),
    (43, 'Isocitric acid', 3, 28, '2001', '340', 340, '340', 'A1/6.22', 'A1/6.22', 'mmol/L', 1, 1, 0),
    (44, 'L-Glutamic acid', 3, 28, '2001', '340', 340, '340', 'A1/6.22', 'A1/6.22', 'mmol/L', 1, 1, 0);
