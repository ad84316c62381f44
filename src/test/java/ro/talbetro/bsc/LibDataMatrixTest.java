/*
 * Checks the app's DataMatrixDetector against symbols drawn by zxing's DataMatrixWriter. image()
 * enlarges a symbol, pads it with a margin and can rotate it. read() runs the detector and passes
 * its sampled bits to zxing's Decoder, so a correct round trip proves the corners were found. A
 * blank image must raise NotFoundException.
 */
package ro.talbetro.bsc;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.datamatrix.decoder.Decoder;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;

import app.detector.DataMatrixDetector;

/** DataMatrixDetector finds the corners of a Data Matrix symbol, so zxing's decoder reads the sampled grid. */
public class LibDataMatrixTest {

    /** The symbol at 6 px a module with a 30 px white margin, turned a quarter when asked. */
    private static BitMatrix image(String text, SymbolShapeHint shape, boolean turned) {
        // A requested size of zero returns the symbol at one pixel per module, which the
        // per-module scaling below relies on.
        BitMatrix symbol = new DataMatrixWriter().encode(text, BarcodeFormat.DATA_MATRIX, 0, 0,
                Collections.singletonMap(EncodeHintType.DATA_MATRIX_SHAPE, shape));
        int w = symbol.getWidth(), h = symbol.getHeight(), scale = 6, margin = 30;
        // Rotation swaps the sides: a w by h symbol becomes h*6+60 wide and w*6+60 tall.
        int outW = (turned ? h : w) * scale + 2 * margin, outH = (turned ? w : h) * scale + 2 * margin;
        BitMatrix image = new BitMatrix(outW, outH);
        for (int y = 0; y < outH - 2 * margin; y++) {
            for (int x = 0; x < outW - 2 * margin; x++) {
                int mx = x / scale, my = y / scale;
                // Output module (mx, my) takes symbol module (my, h-1-mx), which is a quarter
                // turn; the margin offset then leaves a white quiet zone.
                if (turned ? symbol.get(my, h - 1 - mx) : symbol.get(mx, my)) {
                    image.set(x + margin, y + margin);
                }
            }
        }
        return image;
    }

    private static String read(BitMatrix image) throws Exception {
        DetectorResult result = new DataMatrixDetector(image).detect();
        // The detector must report all four corners before decoding.
        assertEquals(4, result.getPoints().length);
        return new Decoder().decode(result.getBits()).getText();
    }

    @Test
    public void squareSymbolIsFoundUprightAndTurned() throws Exception {
        assertEquals("HELLO-123", read(image("HELLO-123", SymbolShapeHint.FORCE_SQUARE, false)));
        assertEquals("HELLO-123", read(image("HELLO-123", SymbolShapeHint.FORCE_SQUARE, true)));
    }

    @Test
    public void longRectangularSymbolTakesTheSkewedGrid() throws Exception {
        assertEquals("TICKET-2025-0042", read(image("TICKET-2025-0042", SymbolShapeHint.FORCE_RECTANGLE, false)));
    }

    @Test(expected = NotFoundException.class)
    public void blankImageHasNoSymbol() throws Exception {
        // An empty 120 by 120 image gives the detector nothing to find.
        new DataMatrixDetector(new BitMatrix(120, 120)).detect();
    }
}
