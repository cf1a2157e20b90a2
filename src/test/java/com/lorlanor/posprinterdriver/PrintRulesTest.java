package com.lorlanor.posprinterdriver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import com.mivevio.helper.printer.PrinterLib;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the print jobs rest on: text to printer lines, pictures to raster rows, printer widths. */
@RunWith(RobolectricTestRunner.class)
public class PrintRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Resources resources = context.getResources();

    @Test
    public void prepareDataToPrintEndsLinesAndTurnsCodesIntoCutsAndTheLogo() throws IOException {
        PPDDevice device = new PPDDevice(1);
        byte[][] lines = GlobalDataStore.prepareDataToPrint(resources, "a\nb$intro$c$cut$d$cutt$\u00e9$logo$", device);
        assertEquals(List.of("a\n", "b\n", "c", "\u001dV\u0000", "d", "\u001dV\u0001", "\u00e9"), texts(lines));
        assertEquals(1, lines[6].length);

        // With a logo file, $logo$ is its raster: 40x20 drawn 400 dots wide is 200 rows + 16 padding rows.
        device.setPicturePath(GlobalDataStore.SaveImage(context, Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888), "logo"));
        lines = GlobalDataStore.prepareDataToPrint(resources, "x$logo$y", device);
        assertEquals(1 + 216 + 1, lines.length);
        assertEquals(List.of("x", "y"), texts(new byte[][]{lines[0], lines[217]}));
        assertArrayEquals(new byte[]{31, 16, 50, 0}, Arrays.copyOf(lines[1], 4));
        assertEquals(54, lines[216].length);
    }

    @Test
    public void aPrintersTextAlignmentIsSavedAndLoadedAgain() {
        PPDDevice device = new PPDDevice(2);
        device.setTextAlign(2);
        device.savePreferences(context.getSharedPreferences("DevicePreferences", Context.MODE_PRIVATE));
        PPDDevice loaded = new PPDDevice(2);
        loaded.loadPreferences(context.getSharedPreferences("DevicePreferences", Context.MODE_PRIVATE));
        assertEquals(2, loaded.getTextAlign());
    }

    @Test
    public void getImageDataDrawsAtTheWidthRoundedDownToEightDotsAndCutsRows() {
        PPDDevice device = new PPDDevice(1);
        device.setPrinterSizeOption(0);
        device.setMaxWidth(100);
        BitmapDrawable picture = new BitmapDrawable(resources, Bitmap.createBitmap(48, 24, Bitmap.Config.ARGB_8888));

        byte[][] rows = GlobalDataStore.getImageData(device, picture);

        // 96 dots wide and 48 high: 48 rows + 24 padding rows of a 4-byte header and 12 bytes,
        // drawn on white, so the transparent picture leaves no dots.
        assertEquals(72, rows.length);
        for (byte[] row : rows) {
            assertArrayEquals(new byte[]{31, 16, 12, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, row);
        }
    }

    @Test
    public void printerLibPacksDarkDotsHighBitFirstAndPadsToBandsOf24Rows() {
        Bitmap line = Bitmap.createBitmap(16, 1, Bitmap.Config.ARGB_8888);
        int[] dots = new int[16];
        Arrays.fill(dots, Color.WHITE);
        dots[0] = Color.BLACK;
        Arrays.fill(dots, 12, 16, Color.BLACK);
        line.setPixels(dots, 0, 16, 0, 0, 16, 1);

        byte[] data = PrinterLib.getBitmapData(line);

        assertEquals(24 * 6, data.length);
        assertArrayEquals(new byte[]{31, 16, 2, 0, (byte) 0x80, 0x0F}, Arrays.copyOf(data, 6));
        assertArrayEquals(new byte[]{31, 16, 2, 0, 0, 0}, Arrays.copyOfRange(data, 138, 144));
        // A height that already fills its bands still gets one blank band more.
        assertEquals(48 * 5, PrinterLib.getBitmapData(Bitmap.createBitmap(8, 24, Bitmap.Config.ARGB_8888)).length);
    }

    @Test
    public void printerLibDarkensDotsByTheLumaOfRedGreenAndBlue() {
        Bitmap line = Bitmap.createBitmap(8, 1, Bitmap.Config.ARGB_8888);
        line.setPixels(new int[]{Color.RED, Color.RED, Color.GREEN, Color.GREEN, Color.BLUE, Color.BLUE, Color.WHITE, Color.WHITE}, 0, 8, 0, 0, 8, 1);
        // Red (luma 82) and blue (41) are dark, green (144) and white (235) light.
        assertEquals((byte) 0xCC, PrinterLib.getBitmapData(line)[4]);
    }

    @Test
    public void maxWidthOptionFollowsSizeAndDpiOrTheCustomWidth() {
        context.getSharedPreferences("DevicePreferences", Context.MODE_PRIVATE).edit().putString("device2_name", "Bar").commit();
        PPDDevice unnamed = new PPDDevice(1);
        PPDDevice named = new PPDDevice(2);
        unnamed.loadPreferences(context.getSharedPreferences("DevicePreferences", Context.MODE_PRIVATE));
        named.loadPreferences(context.getSharedPreferences("DevicePreferences", Context.MODE_PRIVATE));
        List<Integer> widths = new ArrayList<>(List.of(unnamed.getMaxWidthOption(), named.getMaxWidthOption()));
        unnamed.setPrinterDpiOption(2);
        widths.add(unnamed.getMaxWidthOption());
        unnamed.setPrinterSizeOption(2);
        widths.add(unnamed.getMaxWidthOption());
        for (int custom : new int[]{576, 0, 2001}) {
            named.setMaxWidth(custom);
            widths.add(named.getMaxWidthOption());
        }
        // A printer without a name takes size option 1 (400 dots at dpi option 1), a named one its custom width.
        assertEquals(List.of(400, 384, 360, 540, 576, 100, 100), widths);
    }

    private static List<String> texts(byte[][] lines) {
        List<String> texts = new ArrayList<>();
        for (byte[] line : lines) {
            texts.add(new String(line, StandardCharsets.ISO_8859_1));
        }
        return texts;
    }
}
