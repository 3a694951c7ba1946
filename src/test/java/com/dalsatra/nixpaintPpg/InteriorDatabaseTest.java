/*
 * Checks the sample library that InteriorDatabase imports and the content provider over its
 * tables. The tests go through ContentResolver calls on ProviderUris as well as direct database
 * methods. setUp gets the database from Launch.database() and keeps the application's resolver for
 * each test. The counts come from the sample files: 25 library colours, 6 scheme rows, 20 PPG
 * colours with 8 in PPG Voice of Color, and 12 in PPG Timeless. lab recomputes L*a*b* from XYZ on
 * its own, so the imported values can be checked to 1e-4.
 */
package com.dalsatra.nixpaintPpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;

import com.dalsatra.nixpaintPpg.provider.InteriorDatabase;
import com.dalsatra.nixpaintPpg.util.AppPreferences;
import com.dalsatra.nixpaintPpg.util.ColorMatch;
import com.dalsatra.nixpaintPpg.util.NamedFlag;
import com.dalsatra.nixpaintPpg.util.ProviderUris;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/** The rules the library jobs rest on: the CSV import, the provider, palettes and the brand/collection queries. */
@RunWith(RobolectricTestRunner.class)
public class InteriorDatabaseTest {

    private InteriorDatabase db;
    private ContentResolver resolver;

    @Before
    public void setUp() throws InterruptedException {
        db = Launch.database();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    // CIE L*a*b* of XYZ (0..100) under D50, 2 degrees
    private static double[] lab(double x, double y, double z) {
        // Each XYZ component is scaled to 0..1 and divided by the D50 white: Y = 100 gives t = 1,
        // f = 1 and L* = 116 - 16 = 100.
        double[] white = {0.96422, 1.0, 0.82521}, f = new double[3], xyz = {x / 100, y / 100, z / 100};
        for (int i = 0; i < 3; i++) {
            double t = xyz[i] / white[i];
            // The cube root applies above the CIE threshold 216/24389, about 0.008856; below it
            // the linear segment keeps the curve continuous near black.
            f[i] = t > 216.0 / 24389 ? Math.cbrt(t) : (24389.0 / 27 * t + 16) / 116;
        }
        // a* compares X with Y and b* compares Y with Z, so a neutral with equal t in all three
        // channels gives a* = b* = 0.
        return new double[]{116 * f[1] - 16, 500 * (f[0] - f[1]), 200 * (f[1] - f[2])};
    }

    private static String column(Cursor c, String name) {
        // getColumnIndexOrThrow throws IllegalArgumentException for an unknown column instead of
        // returning -1.
        return c.getString(c.getColumnIndexOrThrow(name));
    }

    @Test
    public void csvImportFillsEveryColumnAndLabFromXyz() {
        Cursor library = resolver.query(ProviderUris.libraryUri, null, "color_number = ?", new String[]{"PPG1010-6"}, null);
        assertEquals(1, library.getCount());
        library.moveToFirst();
        assertEquals("US", column(library, "country"));
        // Empty CSV cells must come back as empty strings, not null.
        assertEquals("", column(library, "province"));
        assertEquals("PPG", column(library, "brand_name"));
        assertEquals("PPG Voice of Color", column(library, "collection_name"));
        assertEquals("Brick Red", column(library, "color_name"));
        assertEquals("Best seller", column(library, "note_3"));
        assertEquals("", column(library, "note_10"));
        assertEquals(-1, library.getInt(library.getColumnIndexOrThrow("duplicate_id")));
        // The expected values are recomputed here from this colour's XYZ and compared with the
        // stored reference L, a and b.
        double[] expected = lab(22.8926, 16.0102, 4.9741);
        assertEquals(expected[0], library.getDouble(library.getColumnIndexOrThrow("reference_L")), 1e-4);
        assertEquals(expected[1], library.getDouble(library.getColumnIndexOrThrow("reference_a")), 1e-4);
        assertEquals(expected[2], library.getDouble(library.getColumnIndexOrThrow("reference_b")), 1e-4);
        library.close();
        // 25 rows in all: 20 PPG and the 5 Glidden colours that make up the other brand.
        assertEquals(25, db.getAllLibraryColors().size());
        List<Uri> notified = new ArrayList<>();
        // Robolectric records every notifyChange; the import must have announced both the library
        // and the schemes URIs.
        for (ShadowContentResolver.NotifiedUri n : Shadows.shadowOf(resolver).getNotifiedUris()) notified.add(n.uri);
        assertTrue(notified.containsAll(List.of(ProviderUris.libraryUri, ProviderUris.schemesUri)));

        Cursor schemes = resolver.query(ProviderUris.schemesUri, null, null, null, null);
        // Six scheme rows; the first one returned is Blue Lagoon, whose scheme columns name other
        // sample numbers.
        assertEquals(6, schemes.getCount());
        schemes.moveToFirst();
        assertEquals("PPG1001-4", column(schemes, "color_number"));
        assertEquals("Blue Lagoon", column(schemes, "color_name"));
        assertEquals("PPG1010-6", column(schemes, "dramatic_1"));
        assertEquals("PPG1002-3", column(schemes, "neutral_complement"));
        assertEquals("PPG1011-5", column(schemes, "split_complementary_2"));
        schemes.close();
    }

    @Test
    public void providerWorksOnTheTableTheUriNamesAndTellsItsObservers() {
        Cursor watched = resolver.query(ProviderUris.swatchesUri, null, null, null, null);
        // A one-element array lets the anonymous observer increment a count that the test method
        // can read.
        int[] changes = {0};
        watched.registerContentObserver(new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changes[0]++;
            }
        });
        ContentValues swatch = new ContentValues();
        swatch.put("customer_name", "Lee");
        swatch.put("color_number", "PPG1001-1");
        assertNotNull(resolver.insert(ProviderUris.swatchesUri, swatch));
        // One notification per change: the count goes 1 after insert, 2 after update and 3 after
        // delete.
        assertEquals(1, changes[0]);
        ContentValues room = new ContentValues();
        room.put("room_name", "Hall");
        // Giving Lee's row a room lets getSwatchesForRoom find it under Lee and Hall.
        assertEquals(1, resolver.update(ProviderUris.swatchesUri, room, "customer_name = ?", new String[]{"Lee"}));
        assertEquals(2, changes[0]);
        assertEquals(List.of("PPG1001-1"), LibraryJobsTest.numbers(db.getSwatchesForRoom("Lee", "Hall")));
        assertEquals(1, resolver.delete(ProviderUris.swatchesUri, "customer_name = ?", new String[]{"Lee"}));
        assertEquals(3, changes[0]);
        watched.close();
        Cursor left = resolver.query(ProviderUris.swatchesUri, null, null, null, null);
        assertEquals(0, left.getCount());
        left.close();

        // a bulk insert counts its rows; an update that breaks a constraint fails, not "0 rows"
        ContentValues scheme = new ContentValues();
        scheme.put("color_number", "PPG1001-1");
        // Two identical rows both count, so schemes rows are not made unique by color_number.
        assertEquals(2, resolver.bulkInsert(ProviderUris.schemesUri, new ContentValues[]{scheme, scheme}));
        // Lee is inserted again and its new _id kept; a second row holds only the room Hall.
        long lee = ContentUris.parseId(resolver.insert(ProviderUris.swatchesUri, swatch));
        resolver.insert(ProviderUris.swatchesUri, room);
        ContentValues clash = new ContentValues();
        clash.put("_id", lee);
        // Giving the Hall row Lee's _id collides with an existing key, and the exception must
        // reach the caller.
        assertThrows(SQLiteConstraintException.class, () -> resolver.update(ProviderUris.swatchesUri, clash, "room_name = ?", new String[]{"Hall"}));
    }

    @Test
    public void paletteColoursForEachPaletteType() {
        List<List<String>> palettes = new ArrayList<>();
        // Types 0 to 7 in order. Type 0 is the numbered strip PPG1001-1 to -7, and types 1 to 7
        // follow the scheme row: dramatic_1 PPG1010-6 opens type 1, neutral_complement PPG1002-3
        // is type 3.
        for (int type = 0; type < 8; type++) palettes.add(LibraryJobsTest.numbers(db.getPaletteColors("PPG1001-4", type)));
        assertEquals(List.of(
                List.of("PPG1001-1", "PPG1001-2", "PPG1001-3", "PPG1001-4", "PPG1001-5", "PPG1001-6", "PPG1001-7"),
                List.of("PPG1010-6", "PPG1011-5"),
                List.of("PPG1001-2", "PPG1012-4"),
                List.of("PPG1002-3"),
                List.of("PPG1002-4", "PPG1010-2"),
                List.of("PPG1010-4", "PPG1011-3"),
                List.of("PPG1002-5"),
                List.of("PPG1010-4", "PPG1011-5")), palettes);
        // Palette results carry "palette" as their source.
        assertEquals("palette", db.getPaletteColors("PPG1001-4", 1).get(0).source);

        // a strip lists only the colours the library has; a colour without a schemes row has no other palette
        assertEquals(List.of("PPG1003-2", "PPG1003-4"), LibraryJobsTest.numbers(db.getPaletteColors("PPG1003-2", 0)));
        // PPG1003-2 has no schemes row, so types 1 to 7 give empty lists, while its strip holds
        // only -2 and -4.
        for (int type = 1; type < 8; type++) assertTrue(db.getPaletteColors("PPG1003-2", type).isEmpty());
        // a number outside the PPG pattern has no strip
        for (int type = 0; type < 8; type++) assertTrue(db.getPaletteColors("GLN30RR", type).isEmpty());
    }

    @Test
    public void brandAndCollectionQueriesAndTheSavedSelection() {
        // Both brand and collection names are expected in alphabetical order.
        assertEquals(List.of("Glidden", "PPG"), db.getBrandNames());
        assertEquals(List.of("PPG Timeless", "PPG Voice of Color"), db.getCollectionNames("PPG"));
        assertEquals(List.of("Glidden Premium"), db.getCollectionNames("Glidden"));
        assertEquals(20, db.getColorsByBrand("PPG").size());
        assertEquals(8, db.getColorsByBrandAndCollections("PPG", Set.of("PPG Voice of Color")).size());
        // Only timeless is enabled, so 12 colours come back, which is the 20 PPG colours minus the
        // 8 of Voice of Color.
        NamedFlag timeless = new NamedFlag("PPG", "PPG Timeless"), voice = new NamedFlag("PPG", "PPG Voice of Color");
        timeless.setEnabled(true);
        List<ColorMatch> selected = db.getColorsForSelections(new ArrayList<>(List.of(timeless, voice)));
        assertEquals(12, selected.size());
        // The last of the 12 still belongs to PPG Timeless, so no colour from the disabled flag
        // slips in.
        assertEquals("PPG Timeless", selected.get(11).collectionName);

        // Before any saved selection getColors is empty; an empty collection set then selects the
        // whole brand (20), and a named set narrows it (12).
        assertTrue(db.getColors().isEmpty());
        AppPreferences.saveBrandSelection(RuntimeEnvironment.getApplication(), "PPG", Collections.emptySet());
        assertEquals(20, db.getColors().size());
        AppPreferences.saveBrandSelection(RuntimeEnvironment.getApplication(), "PPG", Set.of("PPG Timeless"));
        assertEquals(12, db.getColors().size());
    }
}
