/*
 * Keeps one SQLite database of a paint color library, color scheme pairings and saved scan
 * swatches, and answers the app's lookups against it. On first creation it builds the three tables
 * and starts a background import of the bundled CSV assets, which are written through the content
 * resolver in batches. A version bump clears the library and scheme tables and imports again,
 * leaving swatches in place. Reads go through one cached database handle and turn cursor rows into
 * ColorMatch objects. Palette lookups first read partner color numbers from the scheme table and
 * then resolve each one to a library color, while swatch rows are grouped by customer and room,
 * which the delete and rename methods act on as a pair.
 */
package com.dalsatra.nixpaintPpg.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;

import com.zenvetra.dalsatra_lib.ColorMath;
import com.zenvetra.dalsatra_lib.Illuminants;
import com.dalsatra.nixpaintPpg.util.ProviderUris;
import com.dalsatra.nixpaintPpg.util.ColorMatch;
import com.dalsatra.nixpaintPpg.util.NamedFlag;
import com.dalsatra.nixpaintPpg.util.AppPreferences;
import com.opencsv.CSVReader;

import org.apache.commons.lang3.math.NumberUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Obtain this through getInstance; the constructor is private, so every caller shares the one open
 * database and the one import listener.
 */
public class InteriorDatabase extends SQLiteOpenHelper {
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which
     * empties the library and scheme tables and imports the CSV assets again.
     */
    private static final int DB_VERSION = 16;
    private static final String DB_NAME = "interior.db";
    /**
     * Single callback slot: setImportListener replaces any earlier listener, and onPostExecute
     * calls whichever one is set when the import ends.
     */
    ImportListener listener;
    /**
     * Application context from getInstance, used for the assets, the content resolver and the
     * preferences.
     */
    Context context;
    /**
     * True from onPreExecute until onPostExecute of the import task; both run on the main thread,
     * so callers there can check it to learn whether library rows are still being loaded.
     */
    public Boolean importing = false;
    /**
     * Cached handle, filled on the first getWritableDatabase call; every query in this class uses
     * it directly.
     */
    private SQLiteDatabase database;
    private final Pattern colorNumberPattern;
    private static InteriorDatabase instance;

    /**
     * Synchronized so two threads cannot each build a helper; only the application context is
     * kept, so an activity passed in is not held by the singleton.
     */
    public static synchronized InteriorDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new InteriorDatabase(context.getApplicationContext());
        }
        return instance;
    }

    private InteriorDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
        // Opening here runs onCreate or onUpgrade at once on a fresh or outdated install, which
        // starts the CSV import before getInstance returns; the overridden getWritableDatabase
        // also caches the handle.
        database = getWritableDatabase();
        colorNumberPattern = Pattern.compile("^PPG\\d{4}-\\d{1}$"); // PPG1234-5
    }

    /**
     * Returns the named column from the first schemes_list row with this color number, or "" when
     * there is no such row. The column name is joined into the SQL text, while the color number is
     * bound as an argument; only fixed scheme column names from getPaletteColors are passed in.
     */
    private String queryColumn(String colorNumber, String columnName) {
        String query = "SELECT " + columnName + " FROM schemes_list WHERE color_number = ?";
        String[] args = new String[]{colorNumber};
        Cursor cursor;
        ArrayList<String> values = new ArrayList<>();
        cursor = database.rawQuery(query, args);

        if (cursor != null && !cursor.isClosed()) {
            // On an empty result moveToFirst finds no row and isAfterLast is already true, so the
            // loop is skipped and the list stays empty.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                values.add(cursor.getString(cursor.getColumnIndexOrThrow(columnName)));
                cursor.moveToNext();
            }
            cursor.close();
        }

        // Only the first row counts when several scheme rows share the color number.
        if (values.size() > 0)
            return values.get(0);
        else return "";
    }

    /**
     * Maps swatches_list rows to ColorMatch, including the scan Lab, customer, room and user note
     * columns. getColumnIndexOrThrow throws on a missing column, so the query must return every
     * swatch column, as SELECT * FROM swatches_list does; library rows lack the scan columns and
     * go through queryLibrary instead.
     */
    private ArrayList<ColorMatch> queryColorRecords(String query, String[] args) {
        Cursor cursor;
        ArrayList<ColorMatch> colorRecords = new ArrayList<>();
        cursor = database.rawQuery(query, args);

        if (cursor != null && !cursor.isClosed()) {
            ColorMatch colorRecord;
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                colorRecord = new ColorMatch();
                colorRecord.id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                colorRecord.duplicateId = cursor.getInt(cursor.getColumnIndexOrThrow("duplicate_id"));
                colorRecord.country = cursor.getString(cursor.getColumnIndexOrThrow("country"));
                colorRecord.province = cursor.getString(cursor.getColumnIndexOrThrow("province"));
                colorRecord.brandName = cursor.getString(cursor.getColumnIndexOrThrow("brand_name"));
                colorRecord.collectionName = cursor.getString(cursor.getColumnIndexOrThrow("collection_name"));
                colorRecord.colorNumber = cursor.getString(cursor.getColumnIndexOrThrow("color_number"));
                colorRecord.colorName = cursor.getString(cursor.getColumnIndexOrThrow("color_name"));
                colorRecord.referenceLab[0] = cursor.getFloat(cursor.getColumnIndexOrThrow("reference_L"));
                colorRecord.referenceLab[1] = cursor.getFloat(cursor.getColumnIndexOrThrow("reference_a"));
                colorRecord.referenceLab[2] = cursor.getFloat(cursor.getColumnIndexOrThrow("reference_b"));
                colorRecord.notes[0] = cursor.getString(cursor.getColumnIndexOrThrow("note_1"));
                colorRecord.notes[1] = cursor.getString(cursor.getColumnIndexOrThrow("note_2"));
                colorRecord.notes[2] = cursor.getString(cursor.getColumnIndexOrThrow("note_3"));
                colorRecord.notes[3] = cursor.getString(cursor.getColumnIndexOrThrow("note_4"));
                colorRecord.notes[4] = cursor.getString(cursor.getColumnIndexOrThrow("note_5"));
                colorRecord.notes[5] = cursor.getString(cursor.getColumnIndexOrThrow("note_6"));
                colorRecord.notes[6] = cursor.getString(cursor.getColumnIndexOrThrow("note_7"));
                colorRecord.notes[7] = cursor.getString(cursor.getColumnIndexOrThrow("note_8"));
                colorRecord.notes[8] = cursor.getString(cursor.getColumnIndexOrThrow("note_9"));
                colorRecord.notes[9] = cursor.getString(cursor.getColumnIndexOrThrow("note_10"));
                colorRecord.customerName = cursor.getString(cursor.getColumnIndexOrThrow("customer_name"));
                colorRecord.roomName = cursor.getString(cursor.getColumnIndexOrThrow("room_name"));
                colorRecord.userNote = cursor.getString(cursor.getColumnIndexOrThrow("note_user"));
                // Scan values are collected into a new array and handed to setScanLab, unlike
                // referenceLab, whose array elements are written in place.
                double[] scanLab = new double[3];
                scanLab[0] = cursor.getFloat(cursor.getColumnIndexOrThrow("scan_L"));
                scanLab[1] = cursor.getFloat(cursor.getColumnIndexOrThrow("scan_A"));
                scanLab[2] = cursor.getFloat(cursor.getColumnIndexOrThrow("scan_B"));
                colorRecord.setScanLab(scanLab);
                colorRecords.add(colorRecord);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return colorRecords;
    }

    /**
     * Runs on a pool thread through executeOnExecutor, so the import does not wait behind other
     * tasks on the default serial executor, and the caller returns at once while rows keep
     * loading.
     */
    private void importCsvAssets(SQLiteDatabase db) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... unused) {
                CSVReader csvReader;
                try {
                    ArrayList<String> libraries = new ArrayList<>();
                    ArrayList<String> schemes = new ArrayList<>();
                    // Only names containing LIBRARY or SCHEMES are imported. A name containing
                    // both counts as a library file, and all library files are loaded before any
                    // scheme file.
                    String[] colorFiles = context.getAssets().list("colorLibrary");

                    if (colorFiles != null && colorFiles.length > 0) {
                        for (String csvFileName : colorFiles) {
                            if (csvFileName.contains("LIBRARY")) {
                                libraries.add(csvFileName);
                            } else if (csvFileName.contains("SCHEMES")) {
                                schemes.add(csvFileName);
                            }
                        }

                        for (String s : libraries) {
                            ArrayList<ContentValues> cvArray = new ArrayList<>();
                            InputStream csvStream = context.getAssets().open("colorLibrary/" + s); //csv reader
                            csvReader = new CSVReader(new InputStreamReader(csvStream, "UTF-8"), ',');
                            String[] nextLine;
                            // The first row is a header and is dropped. Each later row needs at
                            // least 19 columns; a shorter row throws, the catch below ends the
                            // whole import, and later files are not read.
                            csvReader.readNext(); //header line
                            ContentValues cv;
                            while ((nextLine = csvReader.readNext()) != null) {
                                cv = new ContentValues();
                                cv.put("country", nextLine[0]);
                                cv.put("province", nextLine[1]);
                                cv.put("brand_name", nextLine[2]);
                                cv.put("collection_name", nextLine[3]);
                                cv.put("color_number", nextLine[4]);
                                cv.put("color_name", nextLine[5]);
                                double X = NumberUtils.toDouble(nextLine[6], 0.0) / 100;
                                double Y = NumberUtils.toDouble(nextLine[7], 0.0) / 100;
                                double Z = NumberUtils.toDouble(nextLine[8], 0.0) / 100;
                                double[] refLAB = ColorMath.xyzToLab(new double[]{X, Y, Z}, Illuminants.getWhitePoint(4));
                                cv.put("reference_L", refLAB[0]);
                                cv.put("reference_a", refLAB[1]);
                                cv.put("reference_b", refLAB[2]);
                                cv.put("note_1", nextLine[9]);
                                cv.put("note_2", nextLine[10]);
                                cv.put("note_3", nextLine[11]);
                                cv.put("note_4", nextLine[12]);
                                cv.put("note_5", nextLine[13]);
                                cv.put("note_6", nextLine[14]);
                                cv.put("note_7", nextLine[15]);
                                cv.put("note_8", nextLine[16]);
                                cv.put("note_9", nextLine[17]);
                                cv.put("note_10", nextLine[18]);
                                cv.put("duplicate_id", -1); //this is not a duplicate
                                cvArray.add(cv);
                                // Rows go out in batches of 1000. A file of 2500 rows makes bulk
                                // inserts of 1000 and 1000 inside the loop, then 500 in the flush
                                // after it.
                                if (cvArray.size() == 1000) {
                                    // toArray allocates a correctly sized array whenever the batch
                                    // holds more than one row, so the one-element seed array only
                                    // fixes the element type.
                                    context.getContentResolver().bulkInsert(ProviderUris.libraryUri,
                                            cvArray.toArray(new ContentValues[1]));
                                    cvArray.clear();
                                }
                            }
                            // Flushes the last partial batch; it is skipped when the row count is
                            // an exact multiple of 1000, since the list was cleared after the
                            // final full batch.
                            if (cvArray.size() > 0) {
                                context.getContentResolver().bulkInsert(ProviderUris.libraryUri,
                                        cvArray.toArray(new ContentValues[1]));
                                cvArray.clear();
                            }
                            csvReader.close();
                        }

                        for (String s : schemes) {
                            ArrayList<ContentValues> cvArray = new ArrayList<>();
                            InputStream csvStream = context.getAssets().open("colorLibrary/" + s); //csv reader
                            csvReader = new CSVReader(new InputStreamReader(csvStream, "UTF-8"), ',');
                            csvReader.readNext(); //header
                            String[] nextLine;
                            ContentValues cv;
                            // Scheme rows need at least 14 columns: column 0 is the base color
                            // number, and the later ones are the partner color numbers that
                            // queryColumn reads back.
                            while ((nextLine = csvReader.readNext()) != null) {
                                cv = new ContentValues();
                                cv.put("color_number", nextLine[0]);
                                cv.put("color_name", nextLine[1]);
                                cv.put("dramatic_1", nextLine[2]);
                                cv.put("dramatic_2", nextLine[3]);
                                cv.put("harmony_1", nextLine[4]);
                                cv.put("harmony_2", nextLine[5]);
                                cv.put("neutral_complement", nextLine[6]);
                                cv.put("neutral_split_1", nextLine[7]);
                                cv.put("neutral_split_2", nextLine[8]);
                                cv.put("triadic_1", nextLine[9]);
                                cv.put("triadic_2", nextLine[10]);
                                cv.put("complementary", nextLine[11]);
                                cv.put("split_complementary_1", nextLine[12]);
                                cv.put("split_complementary_2", nextLine[13]);
                                cvArray.add(cv);
                                if (cvArray.size() == 1000) {
                                    context.getContentResolver().bulkInsert(ProviderUris.schemesUri,
                                            cvArray.toArray(new ContentValues[1]));
                                    cvArray.clear();
                                }
                            }
                            if (cvArray.size() > 0) {
                                context.getContentResolver().bulkInsert(ProviderUris.schemesUri,
                                        cvArray.toArray(new ContentValues[1]));
                                cvArray.clear();
                            }
                            csvReader.close();
                        }
                    }
                    // Also reached when the asset folder is empty or holds no matching file, in
                    // which case nothing is inserted.
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                Log.d("DatabaseHelper", "Starting CSV import");
                importing = true;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                Log.d("DatabaseHelper", "Finished CSV import");
                // The listener is told even when doInBackground returned false, and the result
                // itself is not passed on.
                importing = false;
                if (listener != null)
                    listener.onImportFinished();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    /**
     * Creates schemes_list for databases older than version 15; it has to run before clearTables,
     * which deletes from that table.
     */
    private void upgradeToVersion15(SQLiteDatabase db, int oldVersion) {
        createSchemesTable(db);
    }

    /**
     * Also clears the saved brand selection. swatches_list is not emptied, so saved swatches
     * survive an upgrade.
     */
    private void clearTables(SQLiteDatabase db) {
        AppPreferences.clearSelectedBrand(context);
        db.execSQL("DELETE FROM library_list");
        db.execSQL("DELETE FROM schemes_list");
    }

    /**
     * Columns follow the library CSV: six text fields, the Lab derived from XYZ, then ten notes;
     * duplicate_id is -1 for every imported row.
     */
    private void createLibraryTable(SQLiteDatabase db) {
        db.execSQL("create table library_list("
                + "_id INTEGER PRIMARY KEY, "
                + "duplicate_id INTEGER, "
                + "country TEXT, "
                + "province TEXT, "
                + "brand_name TEXT, "
                + "collection_name TEXT, "
                + "color_number TEXT, "
                + "color_name TEXT, "
                + "reference_L FLOAT, "
                + "reference_a FLOAT, "
                + "reference_b FLOAT, "
                + "note_1 TEXT, "
                + "note_2 TEXT, "
                + "note_3 TEXT, "
                + "note_4 TEXT, "
                + "note_5 TEXT, "
                + "note_6 TEXT, "
                + "note_7 TEXT, "
                + "note_8 TEXT, "
                + "note_9 TEXT, "
                + "note_10 TEXT "
                + "); ");
    }

    /**
     * One row per base color number; each other column holds a partner color number that
     * getPaletteColors resolves against library_list.
     */
    private void createSchemesTable(SQLiteDatabase db) {
        db.execSQL("create table schemes_list("
                + "_id INTEGER PRIMARY KEY, "
                + "color_number TEXT, "
                + "color_name TEXT, "
                + "dramatic_1 TEXT, "
                + "dramatic_2 TEXT, "
                + "harmony_1 TEXT, "
                + "harmony_2 TEXT, "
                + "neutral_complement TEXT, "
                + "neutral_split_1 TEXT, "
                + "neutral_split_2 TEXT, "
                + "triadic_1 TEXT, "
                + "triadic_2 TEXT, "
                + "complementary TEXT, "
                + "split_complementary_1 TEXT, "
                + "split_complementary_2 TEXT "
                + "); ");
    }

    /**
     * Same columns as library_list plus the scanned Lab, customer, room and user note, so a
     * library color and its scan are stored together in one row.
     */
    private void createSwatchesTable(SQLiteDatabase db) {
        db.execSQL("create table swatches_list("
                + "_id INTEGER PRIMARY KEY, "
                + "duplicate_id INTEGER, "
                + "country TEXT, "
                + "province TEXT, "
                + "brand_name TEXT, "
                + "collection_name TEXT, "
                + "color_number TEXT, "
                + "color_name TEXT, "
                + "reference_L FLOAT, "
                + "reference_a FLOAT, "
                + "reference_b FLOAT, "
                + "note_1 TEXT, "
                + "note_2 TEXT, "
                + "note_3 TEXT, "
                + "note_4 TEXT, "
                + "note_5 TEXT, "
                + "note_6 TEXT, "
                + "note_7 TEXT, "
                + "note_8 TEXT, "
                + "note_9 TEXT, "
                + "note_10 TEXT, "
                + "scan_L FLOAT, "
                + "scan_A FLOAT, "
                + "scan_B FLOAT, "
                + "customer_name TEXT, "
                + "room_name TEXT, "
                + "note_user TEXT "
                + "); ");
    }

    /**
     * Reads and writes share the one cached writable handle.
     */
    @Override
    public SQLiteDatabase getReadableDatabase() {
        return getWritableDatabase();
    }

    /**
     * Only the first call opens the database through SQLiteOpenHelper, which is when onCreate or
     * onUpgrade runs; later calls return the cached handle.
     */
    @Override
    public SQLiteDatabase getWritableDatabase() {
        if (database == null) {
            database = super.getWritableDatabase();
        }
        return database;
    }

    public SQLiteDatabase getDatabase() {
        return getWritableDatabase();
    }

    public ArrayList<ColorMatch> getAllLibraryColors() {
        String query = "SELECT * FROM library_list";
        return queryLibrary(query, null);
    }

    /**
     * Returns whichever matching row the query yields first, or null if the number is not in the
     * library.
     */
    public ColorMatch getColorByNumber(String colorNumber) {
        ArrayList<ColorMatch> results = queryLibrary("SELECT * FROM library_list WHERE color_number = ?", new String[]{colorNumber});
        if (results.size() > 0)
            return results.get(0);
        else return null;
    }

    /**
     * Sorted, de-duplicated brand list; rows with a NULL brand add one null entry.
     */
    public ArrayList<String> getBrandNames() {
        String query = "SELECT DISTINCT brand_name FROM library_list ORDER BY brand_name ASC";
        Cursor cursor;
        ArrayList<String> values = new ArrayList<>();
        cursor = database.rawQuery(query, null);

        if (cursor != null && !cursor.isClosed()) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                values.add(cursor.getString(cursor.getColumnIndexOrThrow("brand_name")));
                cursor.moveToNext();
            }
            cursor.close();
        }
        return values;
    }

    public ArrayList<String> getCollectionNames(String brandName) {
        String query = "SELECT DISTINCT collection_name FROM library_list WHERE brand_name = ? ORDER BY collection_name ASC";
        String[] args = new String[]{brandName};
        Cursor cursor;
        ArrayList<String> values = new ArrayList<>();
        cursor = database.rawQuery(query, args);

        if (cursor != null && !cursor.isClosed()) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                values.add(cursor.getString(cursor.getColumnIndexOrThrow("collection_name")));
                cursor.moveToNext();
            }
            cursor.close();
        }
        return values;
    }

    /**
     * Sorted, de-duplicated customer list taken from saved swatches; an empty table gives an empty
     * list.
     */
    public ArrayList<String> getCustomerNames() {
        String query = "SELECT DISTINCT customer_name FROM swatches_list ORDER BY customer_name ASC";
        Cursor cursor;
        ArrayList<String> values = new ArrayList<>();
        cursor = database.rawQuery(query, null);

        if (cursor != null && !cursor.isClosed()) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                values.add(cursor.getString(cursor.getColumnIndexOrThrow("customer_name")));
                cursor.moveToNext();
            }
            cursor.close();
        }
        return values;
    }

    /**
     * Room names are scoped to one customer, so two customers may each have a room of the same
     * name.
     */
    public ArrayList<String> getRoomNames(String customerName) {
        String query = "SELECT DISTINCT room_name FROM swatches_list WHERE customer_name = ? ORDER BY room_name ASC";
        String[] args = new String[]{customerName};
        Cursor cursor;
        ArrayList<String> values = new ArrayList<>();
        cursor = database.rawQuery(query, args);

        if (cursor != null && !cursor.isClosed()) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                values.add(cursor.getString(cursor.getColumnIndexOrThrow("room_name")));
                cursor.moveToNext();
            }
            cursor.close();
        }
        return values;
    }

    /**
     * Every library color of the brand, across all of its collections.
     */
    public ArrayList<ColorMatch> getColorsByBrand(String brandName) {
        String query = "SELECT * FROM library_list WHERE brand_name = ?";
        String[] args = new String[]{brandName};
        return queryLibrary(query, args);
    }

    /**
     * Uses the saved library uid as a brand name and the saved book uids as collection names. No
     * brand gives an empty list, a brand with no collections gives the whole brand, and otherwise
     * only the chosen collections are joined.
     */
    public ArrayList<ColorMatch> getColors() {
        String brandName = AppPreferences.getLibraryUid(context);
        Set<String> collectionNames = AppPreferences.getBookUids(context);
        if (brandName.isEmpty()) {
            return new ArrayList<>();
        } else if (collectionNames.isEmpty()) {
            return getColorsByBrand(brandName);
        }
        return getColorsByBrandAndCollections(brandName, collectionNames);
    }

    /**
     * Both names must match exactly; the rows come back with their scan data through
     * queryColorRecords.
     */
    public ArrayList<ColorMatch> getSwatchesForRoom(String customerName, String roomName) {
        String query = "SELECT * FROM swatches_list WHERE customer_name =  ? AND room_name = ?";
        String[] args = new String[]{customerName, roomName};
        return queryColorRecords(query, args);
    }

    public ArrayList<ColorMatch> getColorsByBrandAndCollection(String brandName, String collectionName) {
        String query = "SELECT * FROM library_list WHERE brand_name = ? AND collection_name = ?";
        String[] args = new String[]{brandName, collectionName};
        return queryLibrary(query, args);
    }

    /**
     * One query per collection, appended in the Set's iteration order; a row cannot appear twice
     * because it has a single collection name.
     */
    public ArrayList<ColorMatch> getColorsByBrandAndCollections(String brandName, Set<String> collectionNames) {
        ArrayList<ColorMatch> colors = new ArrayList<>();
        for (String c : collectionNames) {
            colors.addAll(getColorsByBrandAndCollection(brandName, c));
        }
        return colors;
    }

    /**
     * Each enabled flag names a brand in label and a collection in code. Disabled flags are
     * skipped, and an empty flag list gives an empty result.
     */
    public ArrayList<ColorMatch> getColorsForSelections(ArrayList<NamedFlag> flags) {
        ArrayList<ColorMatch> colors = new ArrayList<>();
        for (NamedFlag f : flags) {
            if (f.enabled) {
                colors.addAll(getColorsByBrandAndCollection(f.label, f.code));
            }
        }
        return colors;
    }

    /**
     * Two-step lookup: read partner color numbers from schemes_list for the palette type, then
     * resolve each to a library ColorMatch tagged as palette. Types 1 to 7 pick scheme columns, 0
     * builds the same-strip series, and any other value returns an empty list.
     */
    public ArrayList<ColorMatch> getPaletteColors(String colorNumber, int paletteType) {
        ArrayList<String> paletteColors = new ArrayList<>();
        ArrayList<ColorMatch> paletteMatches = new ArrayList<>();
        switch (paletteType) {
            case 1:
                paletteColors.add(queryColumn(colorNumber, "dramatic_1"));
                paletteColors.add(queryColumn(colorNumber, "dramatic_2"));
                break;
            case 2:
                paletteColors.add(queryColumn(colorNumber, "harmony_1"));
                paletteColors.add(queryColumn(colorNumber, "harmony_2"));
                break;
            case 3:
                paletteColors.add(queryColumn(colorNumber, "neutral_complement"));
                break;
            case 4:
                paletteColors.add(queryColumn(colorNumber, "neutral_split_1"));
                paletteColors.add(queryColumn(colorNumber, "neutral_split_2"));
                break;
            case 5:
                paletteColors.add(queryColumn(colorNumber, "triadic_1"));
                paletteColors.add(queryColumn(colorNumber, "triadic_2"));
                break;
            case 6:
                paletteColors.add(queryColumn(colorNumber, "complementary"));
                break;
            case 7:
                paletteColors.add(queryColumn(colorNumber, "split_complementary_1"));
                paletteColors.add(queryColumn(colorNumber, "split_complementary_2"));
                break;
            case 0:
                // Numbers that do not match the pattern, such as lower-case ones or ones with
                // extra digits, give an empty palette for this type.
                if (colorNumberPattern.matcher(colorNumber).matches()) {
                    // Same color strip: keep "PPG1234-" and vary the last digit
                    String prefix = colorNumber.substring(0, 8);
                    // i runs from 1 to 7, so PPG1234-5 yields PPG1234-1 through PPG1234-7,
                    // including the input color itself; strip members ending in 8 or 9 are never
                    // generated.
                    for (int i = 1; i < 8; i++) {
                        // Locale.CANADA keeps %d in ASCII digits, so the built number can equal
                        // the color numbers stored in the library.
                        paletteColors.add(String.format(Locale.CANADA, "%s%d", prefix, i));
                    }
                }
                break;
        }
        // List.remove drops only the first "" entry, which comes from an empty scheme cell or a
        // missing scheme row. Any other empty entry goes on to getColorByNumber and is kept only
        // if a library row has an empty color number.
        paletteColors.remove(""); // If empty
        // Numbers with no library row are dropped, so the result can be shorter than the list of
        // scheme entries.
        for (String colorNum : paletteColors) {
            ColorMatch cm = getColorByNumber(colorNum);
            if (cm != null) {
                cm.source = "palette";
                paletteMatches.add(cm);
            }
        }
        return paletteMatches;
    }

    /**
     * Removes every swatch of the customer, across all of their rooms.
     */
    public void deleteCustomerSwatches(String customerName) {
        String query = "DELETE FROM swatches_list WHERE customer_name = ?";
        String[] args = new String[]{customerName};
        database.execSQL(query, args);
    }

    public void deleteRoomSwatches(String customerName, String roomName) {
        String query = "DELETE FROM swatches_list WHERE customer_name = ? AND room_name = ?";
        String[] args = new String[]{customerName, roomName};
        database.execSQL(query, args);
    }

    /**
     * Formatted with Locale.US so the id is written in ASCII digits in the SQL text whatever the
     * device locale.
     */
    public void deleteSwatchById(int id) {
        String query = "DELETE FROM swatches_list WHERE _id = " + String.format(Locale.US, "%d", id);
        database.execSQL(query);
    }

    /**
     * Renaming to a name another customer already uses merges both customers' swatches under that
     * name.
     */
    public void renameCustomer(String currentName, String newName) {
        String query = "UPDATE swatches_list SET customer_name = ? WHERE customer_name = ?";
        String[] args = new String[]{newName, currentName};
        database.execSQL(query, args);
    }

    /**
     * Only rooms of the given customer are renamed; a room of the same name under another customer
     * keeps its name.
     */
    public void renameRoom(String customerName, String currentName, String newName) {
        String query = "UPDATE swatches_list SET room_name = ? WHERE room_name = ? AND customer_name = ?";
        String[] args = new String[]{newName, currentName, customerName};
        database.execSQL(query, args);
    }


    /**
     * Maps library_list rows without the swatch-only columns. It is public, so callers can pass
     * their own SELECT, which must return every library column or getColumnIndexOrThrow throws.
     */
    public ArrayList<ColorMatch> queryLibrary(String query, String[] args) {
        Cursor cursor;
        ArrayList<ColorMatch> colorRecords = new ArrayList<>();
        cursor = database.rawQuery(query, args);

        if (cursor != null && !cursor.isClosed()) {
            ColorMatch colorRecord;
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                colorRecord = new ColorMatch();
                colorRecord.id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                colorRecord.duplicateId = cursor.getInt(cursor.getColumnIndexOrThrow("duplicate_id"));
                colorRecord.country = cursor.getString(cursor.getColumnIndexOrThrow("country"));
                colorRecord.province = cursor.getString(cursor.getColumnIndexOrThrow("province"));
                colorRecord.brandName = cursor.getString(cursor.getColumnIndexOrThrow("brand_name"));
                colorRecord.collectionName = cursor.getString(cursor.getColumnIndexOrThrow("collection_name"));
                colorRecord.colorNumber = cursor.getString(cursor.getColumnIndexOrThrow("color_number"));
                colorRecord.colorName = cursor.getString(cursor.getColumnIndexOrThrow("color_name"));
                colorRecord.referenceLab[0] = cursor.getFloat(cursor.getColumnIndexOrThrow("reference_L"));
                colorRecord.referenceLab[1] = cursor.getFloat(cursor.getColumnIndexOrThrow("reference_a"));
                colorRecord.referenceLab[2] = cursor.getFloat(cursor.getColumnIndexOrThrow("reference_b"));
                colorRecord.notes[0] = cursor.getString(cursor.getColumnIndexOrThrow("note_1"));
                colorRecord.notes[1] = cursor.getString(cursor.getColumnIndexOrThrow("note_2"));
                colorRecord.notes[2] = cursor.getString(cursor.getColumnIndexOrThrow("note_3"));
                colorRecord.notes[3] = cursor.getString(cursor.getColumnIndexOrThrow("note_4"));
                colorRecord.notes[4] = cursor.getString(cursor.getColumnIndexOrThrow("note_5"));
                colorRecord.notes[5] = cursor.getString(cursor.getColumnIndexOrThrow("note_6"));
                colorRecord.notes[6] = cursor.getString(cursor.getColumnIndexOrThrow("note_7"));
                colorRecord.notes[7] = cursor.getString(cursor.getColumnIndexOrThrow("note_8"));
                colorRecord.notes[8] = cursor.getString(cursor.getColumnIndexOrThrow("note_9"));
                colorRecord.notes[9] = cursor.getString(cursor.getColumnIndexOrThrow("note_10"));
                colorRecords.add(colorRecord);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return colorRecords;
    }

    /**
     * The tables are created at once, but the CSV rows are inserted later by the background task,
     * so a query made right after first open can find no colors until the listener is called.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createLibraryTable(db);
        createSwatchesTable(db);
        createSchemesTable(db);
        importCsvAssets(db);
    }

    /**
     * A version below 15 has no schemes_list, so it is created first. SQLiteOpenHelper calls
     * onUpgrade only when the new version is higher, so the clear always runs here, and the import
     * then reloads library and schemes.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 15) {
            upgradeToVersion15(db, oldVersion);
        }
        if (newVersion > oldVersion) {
            clearTables(db);
        }
        importCsvAssets(db);
    }

    /**
     * Set it before the import ends to be called back; if importing is already false, the callback
     * has already passed.
     */
    public void setImportListener(ImportListener listener) {
        this.listener = listener;
    }

    /**
     * Writes every swatch column except _id through the content resolver's swatches URI, then
     * saves this customer and room as the last used pair.
     */
    public void insertSwatch(ColorMatch colorMatch) {
        ContentValues cv = new ContentValues();
        cv.put("duplicate_id", colorMatch.duplicateId);
        cv.put("country", colorMatch.country);
        cv.put("province", colorMatch.province);
        cv.put("brand_name", colorMatch.brandName);
        cv.put("collection_name", colorMatch.collectionName);
        cv.put("color_name", colorMatch.colorName);
        cv.put("color_number", colorMatch.colorNumber);
        cv.put("reference_L", colorMatch.referenceLab[0]);
        cv.put("reference_a", colorMatch.referenceLab[1]);
        cv.put("reference_b", colorMatch.referenceLab[2]);
        cv.put("note_1", colorMatch.notes[0]);
        cv.put("note_2", colorMatch.notes[1]);
        cv.put("note_3", colorMatch.notes[2]);
        cv.put("note_4", colorMatch.notes[3]);
        cv.put("note_5", colorMatch.notes[4]);
        cv.put("note_6", colorMatch.notes[5]);
        cv.put("note_7", colorMatch.notes[6]);
        cv.put("note_8", colorMatch.notes[7]);
        cv.put("note_9", colorMatch.notes[8]);
        cv.put("note_10", colorMatch.notes[9]);
        cv.put("scan_L", colorMatch.scanLab[0]);
        cv.put("scan_A", colorMatch.scanLab[1]);
        cv.put("scan_B", colorMatch.scanLab[2]);
        cv.put("customer_name", colorMatch.customerName);
        cv.put("room_name", colorMatch.roomName);
        cv.put("note_user", colorMatch.userNote);
        context.getContentResolver().insert(ProviderUris.swatchesUri, cv);
        AppPreferences.saveLastCustomerAndRoom(context, colorMatch.customerName, colorMatch.roomName);
    }

    /**
     * Called on the main thread from onPostExecute once the CSV import stops, whether it succeeded
     * or failed.
     */
    public interface ImportListener {
        void onImportFinished();
    }

}
