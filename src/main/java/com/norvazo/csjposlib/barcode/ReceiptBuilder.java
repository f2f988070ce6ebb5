/*
 * Turns receipt text, graphics, raster data and batches of items into one printer command byte
 * stream. It works in one of two modes: in line mode bytes go straight to output, and in page mode
 * each line collects in its own page buffer behind a header that is written once the text has been
 * laid out. encodeText walks the input one character at a time, tracks the horizontal position and
 * handles breaks and tabs; it hands embedded control sequences to parseEscape, which may emit
 * images, barcodes and feeds and close page lines through flushLine. The graphic and raster
 * methods wrap image data in a print-direction command, a print area and alignment offsets.
 * setProfile and configure must run before any encode method, and output is shared by all of them,
 * so bytes from earlier calls stay in it.
 */
package com.norvazo.csjposlib.barcode;

import com.norvazo.csjposlib.printer.error.PrinterException;
import com.norvazo.csjposlib.core.connection.PrinterConnection;
import com.norvazo.csjposlib.util.MultiByteDetector;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Builder for the full receipt command stream. Tracks layout state, detects
 * escape sequences inside text input, and assembles the final buffer.
 */
public final class ReceiptBuilder {
    /**
     * Layout source read by every encode method: page area, font tables, code page, leading space,
     * line feed and line gap.
     */
    private PrinterProfile profile;
    /**
     * Supplies the command fragments for init, setup, style and feeds that encodeText and
     * parseEscape write; only the constructor sets it.
     */
    private ImageSource commands;
    private BarcodeSettings settings;
    /**
     * Charset that turns each input character and each barcode payload into bytes; a name the
     * platform does not support makes encodeText fail with PrinterException 106.
     */
    private String charsetName;
    /**
     * Passed to both scaling calls, so the same base value can give a different dot count on each
     * model.
     */
    private int printerModel;
    private int density;
    private String deviceName;
    /**
     * Handed unchanged, together with bitImageMode, to each BitImageEncoder that parseEscape
     * creates for a barcode.
     */
    private PrinterConnection printerIo;
    private boolean bitImageMode;

    /**
     * Main buffer, created once in the constructor and never replaced, so every encode method
     * appends to it and returns its contents; patchSavedX rewrites its chunks in place.
     */
    private ByteSink output;
    /**
     * Characters written on the current line; a nonzero count decides whether a carriage return, a
     * line command or the end of the text must first finish the line.
     */
    private int lineCharCount;
    /**
     * True right after a break or a block command. When it is false, image, barcode and line
     * commands first write commands.getSpec() to end the partial line.
     */
    private boolean atLineStart;
    /**
     * True only while parseEscape builds a barcode; it lets flushLine close a line that holds no
     * counted characters.
     */
    private boolean inBarcode;
    /**
     * Line-mode horizontal position in dots, advanced by each character's width times widthScale
     * and set back to 0 at every break.
     */
    private int lineX;

    /**
     * Width and height magnification of the text, changed by the size and style commands and set
     * to 1 at the start of encodeText and by the reset command.
     */
    private int widthScale;
    private int heightScale;
    /**
     * Code-page key used in fontUsage; page mode takes it from profile.codePageId on entry.
     */
    private int codePage;
    /**
     * Last width and height styles sent through getSubRegion; each style command resends the other
     * one unchanged, and buildInitSequence sets both to 0.
     */
    private int widthStyle;
    private int heightStyle;
    /**
     * 0 leaves lines left-aligned, 1 centers them and 2 aligns them right. buildAlignment and the
     * image and barcode builders turn 1 and 2 into offsets measured against printAreaWidth.
     */
    private int alignMode;
    /**
     * Index into the PrinterProfile.fontWidths tables for character width and height; the font
     * command sets it to 0, 1 or 2.
     */
    private int fontIndex;
    /**
     * Byte width of the last encoded character, either 1 or 2, or the detector's result under code
     * page 65001; any value other than 1 doubles the character's width.
     */
    private int charByteWidth;

    /**
     * When true, text goes into the page buffers and the setup commands go into headerBuffer
     * instead of output.
     */
    private boolean pageMode;
    /**
     * Set to 1 by the graphic, raster and page-mode text methods; only then are alignment and
     * absolute-position chunks written. Their finally blocks set it back to 0.
     */
    private int layoutPass;
    /**
     * Page-mode header holding init, setup, print direction, line spacing and print area; it is
     * written to output ahead of all page buffers.
     */
    private ByteSink headerBuffer;
    /**
     * Page-mode line buffers in print order; flushLine appends a new one for each line it closes.
     */
    private List pages;
    /**
     * Last element of pages. Its chunk 0 is a zero feed, and its chunk at headerLineCount is the
     * position chunk that an alignment replaces.
     */
    private ByteSink currentPage;
    /**
     * Number of chunks written to the current page buffer before its position chunk, which makes
     * it that chunk's index.
     */
    private int headerLineCount;
    /**
     * Width in dots at which page-mode lines wrap, and against which centered and right alignment
     * are measured.
     */
    private int printAreaWidth;
    /**
     * Page-mode horizontal position in dots within the current line.
     */
    private int pageXPos;
    /**
     * Running vertical extent in dots: each closed line adds its tallest font height times its
     * height scale, and images and barcodes add their own heights.
     */
    private int yCursor;
    /**
     * Widest line, image or barcode seen so far; encodeBatch uses it as the second size of the
     * print area.
     */
    private int maxPageX;
    /**
     * Line spacing in dots that flushLine uses for each line's closing feed; it comes from the
     * profile or from each batch item.
     */
    private int lineSpacing;

    /**
     * lineX at a right-align command given in the middle of a line-mode line; a nonzero value
     * means a zero relative-position placeholder is waiting for patchSavedX.
     */
    private int savedX;
    /**
     * Width in dots of the text written after savedX on the same line.
     */
    private int savedOffset;

    /**
     * docType passed to encodeBatch; the value 258 selects one of two header chunks.
     */
    private int documentDir;
    /**
     * Character counts for the page-mode line being built, nested five levels deep; flushLine
     * reads it to size the line and then replaces it with an empty map.
     */
    private HashMap fontUsage;

    private long durationMs;

    /**
     * profile and settings stay null here, so setProfile and configure must run before any encode
     * method, since every one of them reads both. The last four assignments override the resets
     * above where they overlap.
     */
    public ReceiptBuilder(ImageSource commands, PrinterConnection io, boolean bitImageMode) {
        output = null;
        this.commands = null;
        settings = null;
        lineCharCount = 0;
        atLineStart = false;
        alignMode = 0;
        widthStyle = 0;
        heightStyle = 0;
        headerBuffer = null;
        pages = null;
        currentPage = null;
        pageMode = false;
        layoutPass = 0;
        headerLineCount = 0;
        yCursor = 0;
        maxPageX = 0;
        lineX = 0;
        savedX = 0;
        savedOffset = 0;
        inBarcode = false;
        fontIndex = 0;
        printAreaWidth = 0;
        charsetName = "";
        printerIo = null;
        this.bitImageMode = false;
        durationMs = 0;

        this.commands = commands;
        output = new ByteSink();
        printerIo = io;
        this.bitImageMode = bitImageMode;
    }

    public final void setProfile(PrinterProfile profile) {
        this.profile = profile;
    }

    /**
     * Stores the model, density, device name, settings and charset used by all later encoding;
     * density is read only when encodeText writes commands.getCode(density) in line mode.
     */
    public final void configure(int printerModel, int density, String deviceName, BarcodeSettings settings, String charsetName) {
        this.printerModel = printerModel;
        this.density = density;
        this.deviceName = deviceName;
        this.settings = settings;
        this.charsetName = charsetName;
    }

    /** Build a graphic command block for the given payload. */
    public final byte[] encodeGraphic(GraphicData data) throws PrinterException {
        // Non-QR graphics in raster mode go to encodeImageBlock, which repeats the header before
        // every stripe. QR data and non-raster graphics are framed here with a single header.
        if (!data.isQr && profile.rasterMode) {
            return encodeImageBlock(data);
        } else {
            // layoutPass 1 makes the builders below compute alignment offsets against
            // printAreaWidth.
            layoutPass = 1;
            // Font types 1 and 3 take the area width from pageArea[2] in height dots; all other
            // types take it from pageArea[3] in width dots.
            if (profile.fontType == 1 || profile.fontType == 3)
                printAreaWidth = toHeightDots(profile.pageArea[2]);
            else
                printAreaWidth = toWidthDots(profile.pageArea[3]);

            // Any failure in this block, including one from the builders, is rethrown as
            // PrinterException 106 with the cause's message; pageMode and layoutPass are cleared
            // either way.
            try {
                if (profile.fontType == 1) {
                    output.write(new byte[]{0x1B, 0x54, 0x00});
                } else if (profile.fontType == 2) {
                    output.write(new byte[]{});
                } else if (profile.fontType == 3) {
                    output.write(new byte[]{});
                } else if (profile.fontType == 4) {
                    output.write(new byte[]{});
                }

                int x = toHeightDots(profile.pageArea[0]);
                int y = toWidthDots(profile.pageArea[1]);
                int w = toHeightDots(profile.pageArea[2]);
                int h = toWidthDots(profile.pageArea[3]);
                // The 0x1B 0x57 print-area command takes four two-byte values, low byte first; for
                // example, 600 dots becomes 88 and 2.
                output.write(new byte[]{0x1B, 0x57, (byte) (x % 256), (byte) (x / 256),
                        (byte) (y % 256), (byte) (y / 256), (byte) (w % 256), (byte) (w / 256),
                        (byte) (h % 256), (byte) (h / 256)});

                // Leading space is written as one chunk per full 255 dots plus one chunk for the
                // rest; 600 dots gives two full chunks and then one more.
                if (profile.leadingSpace > 0) {
                    int lead = toWidthDots(profile.leadingSpace);
                    for (int i = 0; i < lead / 255; i++) {
                        output.write(new byte[]{});
                    }
                    output.write(new byte[]{});
                }

                // This height-based value is the fallback left offset that the builders use when
                // neither alignMode nor data.alignment gives one.
                int widthDots = toHeightDots(profile.heightValue);
                byte[] block;
                if (!data.isQr) {
                    block = buildGraphicRows(data, widthDots);
                } else {
                    block = buildQrCodeBlock(data, widthDots);
                }
                // The builders return null when the image has no stripe list or no bitmap; in that
                // case only the framing commands are written.
                if (block != null) {
                    output.write(block);
                }
                output.write(new byte[]{0x1B, 0x4A, 0x00});
            } catch (Exception e) {
                throw new PrinterException(106, e.getMessage());
            } finally {
                pageMode = false;
                layoutPass = 0;
            }
            // Returns the whole shared output, not just this graphic.
            return output.toByteArray();
        }
    }

    private byte[] encodeImageBlock(GraphicData data) throws PrinterException {
        // Direction and print area are written into a local buffer that buildGraphicStrip copies
        // before every stripe. Only the stripes reach output, so this header is not written to
        // output on its own.
        ByteSink buf = new ByteSink();
        layoutPass = 1;
        if (profile.fontType == 1 || profile.fontType == 3)
            printAreaWidth = toHeightDots(profile.pageArea[2]);
        else
            printAreaWidth = toWidthDots(profile.pageArea[3]);
        try {
            if (profile.fontType == 1) {
                buf.write(new byte[]{0x1B, 0x54, 0x00});
            } else if (profile.fontType == 2) {
                buf.write(new byte[]{});
            } else if (profile.fontType == 3) {
                buf.write(new byte[]{});
            } else if (profile.fontType == 4) {
                buf.write(new byte[]{});
            }

            // 页面区域设定
            int pX1 = toHeightDots(profile.pageArea[0]);
            int pY1 = toWidthDots(profile.pageArea[1]);
            int pW = toHeightDots(profile.pageArea[2]);
            int pH = toWidthDots(profile.pageArea[3]);
            buf.write(new byte[]{0x1B, 0x57, (byte) (pX1 % 256), (byte) (pX1 / 256),
                    (byte) (pY1 % 256), (byte) (pY1 / 256), (byte) (pW % 256), (byte) (pW / 256),
                    (byte) (pH % 256), (byte) (pH / 256)});

            // By argument order, widthDots becomes the builder's fallback left offset and indDots,
            // the leading space in dots, becomes its starting feed.
            int widthDots = toHeightDots(profile.heightValue);
            int indDots = toWidthDots(profile.leadingSpace);

            byte[] block = buildGraphicStrip(data, widthDots, indDots, buf);
            if (block != null) {
                output.write(block);
            }
            output.write(new byte[]{0x1B, 0x4A, 0x00});
        } catch (Exception e) {
            throw new PrinterException(106, e.getMessage());
        } finally {
            pageMode = false;
            layoutPass = 0;
        }
        return output.toByteArray();
    }

    /** Build a text buffer in page mode. */
    public final byte[] encodePageMode(String data) throws PrinterException {
        // Resets the page-mode state (scale 1, the profile code page and the default font), so
        // size or font commands from an earlier call do not carry over.
        pageMode = true;
        layoutPass = 1;
        heightScale = 1;
        widthScale = 1;
        codePage = profile.codePageId;
        fontIndex = profile.defaultFont;
        headerLineCount = 0;
        if (profile.fontType == 1 || profile.fontType == 3)
            printAreaWidth = toHeightDots(profile.pageArea[2]);
        else
            printAreaWidth = toWidthDots(profile.pageArea[3]);
        // headerBuffer receives the setup that encodeText would write to output in line mode. The
        // first page buffer starts with a zero feed, which headerLineCount counts.
        headerBuffer = new ByteSink();
        currentPage = new ByteSink();
        currentPage.write(new byte[]{0x1B, 0x4A, 0x00});
        headerLineCount++;
        // Each leading-space chunk is counted, so headerLineCount ends as the index of the
        // position chunk written next; with no leading space it is 1, and with 600 dots it is 4.
        if (profile.leadingSpace > 0) {
            int indDots = toWidthDots(profile.leadingSpace);
            for (int i = 0; i < indDots / 255; i++) {
                currentPage.write(new byte[]{});
                headerLineCount++;
            }
            currentPage.write(new byte[]{});
            headerLineCount++;
        }
        int yMax = toHeightDots(profile.heightValue);
        int yLow = yMax % 256;
        int yHigh = yMax / 256;
        // Initial position chunk: absolute position 0, then a relative move of yMax, for example
        // 300 dots as 44 and 1. A computed alignment later replaces this chunk.
        currentPage.write(new byte[]{0x1B, 0x24, 0x00, 0x00, 0x1B, 0x5C, (byte) yLow, (byte) yHigh});
        pages = new ArrayList();
        pages.add(currentPage);
        try {
            fontUsage = new HashMap();
            // lineSpacing must be set before encodeText runs, because every flushLine call reads
            // it.
            lineSpacing = toWidthDots(profile.lineFeed);
            // Runs the shared text loop in page mode. Lines that wrap or break are closed by
            // flushLine, which leaves the last line open in currentPage.
            encodeText(data, true);
            int lineFeed = toWidthDots(profile.lineFeed);
            int height = 24;
            int fHeight = 1;
            int decount = 1;
            int[] printerFonts = PrinterProfile.fontWidths(profile.fontSizeIndex);
            int[] lineFonts = PrinterProfile.fontWidths(profile.heightIndex);
            Iterator iter = fontUsage.keySet().iterator();
            while (iter.hasNext()) {
                int fKey = ((Integer) iter.next()).intValue();
                HashMap codepage = (HashMap) fontUsage.get(Integer.valueOf(fKey));
                Iterator iter2 = codepage.keySet().iterator();
                while (iter2.hasNext()) {
                    int cKey = ((Integer) iter2.next()).intValue();
                    HashMap yfont = (HashMap) codepage.get(Integer.valueOf(cKey));
                    Iterator iter3 = yfont.keySet().iterator();
                    while (iter3.hasNext()) {
                        HashMap xfont = (HashMap) yfont.get(iter3.next());
                        Iterator iter4 = xfont.keySet().iterator();
                        while (iter4.hasNext()) {
                            Integer xKey = (Integer) iter4.next();
                            int tempwidth = printerFonts[fKey] * xKey.intValue();
                            if (decount < tempwidth) {
                                fHeight = xKey.intValue();
                                decount = tempwidth;
                                height = printerFonts[fKey];
                            }
                        }
                    }
                }
            }
            // The last line never goes through flushLine. Its leading feed is therefore replaced
            // here by index, which keeps headerLineCount valid, and its alignment comes from the
            // final pageXPos. With alignMode 0 the position chunk stays as written.
            currentPage.chunks.set(0, new byte[]{});
            byte[] alignment = buildAlignment(pageXPos);
            if (alignment != null) {
                currentPage.chunks.set(headerLineCount, alignment);
            }
            // The direction, spacing and area commands follow the init and setup fragments that
            // encodeText already put into headerBuffer.
            if (profile.fontType == 1) {
                headerBuffer.write(new byte[]{0x1B, 0x54, 0x00});
            } else if (profile.fontType == 2) {
                headerBuffer.write(new byte[]{});
            } else if (profile.fontType == 3) {
                headerBuffer.write(new byte[]{});
            } else if (profile.fontType == 4) {
                headerBuffer.write(new byte[]{});
            }
            // The spacing byte is the profile line feed in width dots; the cast keeps only the low
            // byte of values above 255.
            headerBuffer.write(new byte[]{0x1B, 0x33, (byte) lineFeed});
            int lineYPos = toHeightDots(profile.pageArea[0]);
            int lineXPos = toWidthDots(profile.pageArea[1]);
            int lineX = toHeightDots(profile.pageArea[2]);
            int lineY = toWidthDots(profile.pageArea[3]);
            headerBuffer.write(new byte[]{0x1B, 0x57, (byte) (lineYPos % 256), (byte) (lineYPos / 256),
                            (byte) (lineXPos % 256), (byte) (lineXPos / 256), (byte) (lineX % 256),
                            (byte) (lineX / 256), (byte) (lineY % 256), (byte) (lineY / 256)});
            // Output order is the header, then each page buffer in the order its line was closed,
            // then a closing zero feed.
            output.write(headerBuffer.toByteArray());
            for (int pageIndex = 0; pageIndex < pages.size(); pageIndex++) {
                currentPage = (ByteSink) pages.get(pageIndex);
                if (currentPage != null) {
                    output.write(currentPage.toByteArray());
                }
            }
            output.write(new byte[]{0x1B, 0x4A, 0x00});
        } catch (Exception e) {
            throw new PrinterException(106, e.getMessage());
        } finally {
            pageMode = false;
            layoutPass = 0;
        }
        return output.toByteArray();
    }

    /** Encode text with embedded control sequences. */
    public final byte[] encodeText(String data, boolean flag) throws PrinterException {
        int charWidth;
        // Returns all of output. In page mode the text goes to the page buffers instead, and the
        // caller assembles the result. flag is the starting atLineStart value, which decides
        // whether the first block command must end a partial line; alignMode restarts at 0 on
        // every call.
        alignMode = 0;
        atLineStart = flag;
        int maxWidth = toHeightDots(profile.maxWidth);
        StringBuffer workBuffer = new StringBuffer(data);
        // pendingReset is consumed even in page mode, where its command is not written.
        if (profile.pendingReset) {
            profile.pendingReset = false;
            if (!pageMode) {
                output.write(commands.getSpec());
            }
        }
        // In line mode the font returns to the profile default; in page mode the font chosen by
        // the caller stays.
        if (!pageMode) {
            fontIndex = profile.defaultFont;
        }
        if (!pageMode) {
            output.write(commands.getCode(density));
        }
        // Init, form feed and page setup go to output in line mode and to headerBuffer in page
        // mode, so each call adds one set of them to the page header.
        if (!pageMode) {
            output.write(buildInitSequence());
        } else {
            headerBuffer.write(buildInitSequence());
        }
        if (!pageMode) {
            output.write(buildFormFeed());
        } else {
            headerBuffer.write(buildFormFeed());
        }
        if (!pageMode) {
            output.write(buildPageSetup());
        } else {
            headerBuffer.write(buildPageSetup());
        }
        // bufSize is read again whenever text is spliced into workBuffer.
        int bufSize = workBuffer.length();
        widthScale = 1;
        heightScale = 1;
        int totalBytes = 0;
        int recSepPos = 0;
        while (recSepPos < bufSize) {
            char c = workBuffer.charAt(recSepPos);
            int cp = workBuffer.codePointAt(recSepPos);
            if (c == '\n') {
                // flushLine does nothing on a line with no counted characters, so a second newline
                // in a row is written into the page directly as a bare line feed.
                if (pageMode && recSepPos > 0 && workBuffer.charAt(recSepPos - 1) == '\n') {
                    currentPage.write('\n');
                }
                if (!pageMode) {
                    patchSavedX();
                    output.write("\n");
                } else {
                    flushLine();
                }
                lineCharCount = 0;
                lineX = 0;
                // A carriage return right after a newline is skipped, so "\n\r" counts as one
                // break.
                if (recSepPos < bufSize - 1 && workBuffer.charAt(recSepPos + 1) == '\r') {
                    recSepPos++;
                }
                atLineStart = true;
                durationMs += settings.toDots(2, 1);
                recSepPos++;
                continue;
            }
            if (c == '\r') {
                // A carriage return ends the line only when the line has characters and the return
                // is not followed by a newline; in "AB\r\nC" the newline makes the break. The init
                // sequence written afterwards sets the styles back to 0.
                if (lineCharCount != 0 && (recSepPos >= bufSize - 1 || workBuffer.charAt(recSepPos + 1) != '\n')) {
                    ByteSink target = pageMode ? currentPage : output;
                    target.write("\n");
                    if (!pageMode) {
                        output.write(buildInitSequence());
                    } else {
                        currentPage.write(buildInitSequence());
                    }
                    lineCharCount = 0;
                    lineX = 0;
                }
                atLineStart = true;
                recSepPos++;
                continue;
            }
            if (c == '\t') {
                int[] tabWidths = PrinterProfile.fontWidths(profile.charWidthIndex);
                charWidth = tabWidths[fontIndex];
                ByteSink tabTarget;
                if (!pageMode) {
                    // Moves to the next stop, every eight character widths. With charWidth 12 the
                    // step is 96, so lineX 100 becomes 192, and lineX 96, which is already on a
                    // stop, also becomes 192.
                    lineX = lineX / (charWidth << 3) + 1;
                    lineX = lineX * (charWidth << 3);
                    tabTarget = output;
                } else {
                    pageXPos = pageXPos / (charWidth << 3) + 1;
                    pageXPos = pageXPos * (charWidth << 3);
                    tabTarget = currentPage;
                }
                tabTarget.write("\t");
                // Each tab counts as eight bytes in the duration estimate.
                totalBytes += 8;
                recSepPos++;
                continue;
            }
            // Splices settings.textBuffer in four characters ahead and moves past those four
            // characters, so the spliced text is scanned next like any other input, control
            // sequences included.
            if (workBuffer.toString().startsWith("", recSepPos)) {
                workBuffer.insert(recSepPos + 4, settings.textBuffer.toString());
                recSepPos += 3;
                bufSize = workBuffer.length();
                recSepPos++;
                continue;
            }
            if (workBuffer.toString().startsWith("", recSepPos)) {
                // Same splice, using settings.binaryBuffer.
                workBuffer.insert(recSepPos + 4, settings.binaryBuffer.toString());
                bufSize = workBuffer.length();
                recSepPos += 3;
                recSepPos++;
                continue;
            }
            if (workBuffer.toString().startsWith("", recSepPos)) {
                ByteSink escTarget;
                int[] escOut = new int[1];
                // the target is taken before parsing, which may start a new page line
                if (!pageMode) {
                    escTarget = output;
                } else {
                    escTarget = currentPage;
                }
                // parseEscape starts just past the two-character prefix. outCount[0] plus the
                // increment below equals the sequence length: a prefix, the two digits "12" and a
                // one-character command give ctrlLen 4 and advance five characters.
                escTarget.write(parseEscape(workBuffer.toString(), recSepPos + 2, escOut));
                recSepPos += escOut[0];
                recSepPos++;
                continue;
            }
            int[] charWidths = PrinterProfile.fontWidths(profile.charWidthIndex);
            // charWidth is read again for each character because the font command can change
            // fontIndex partway through the text.
            charWidth = charWidths[fontIndex];
            try {
                byte[] bytes = String.format("", Integer.valueOf(cp)).getBytes(charsetName);
                // Skips the low surrogate of a supplementary character, since cp already holds the
                // full code point.
                recSepPos += Character.charCount(cp) - 1;
                // Under code page 65001 the detector decides the byte width from the encoded
                // bytes; under any other code page, an encoding longer than one byte counts as
                // width 2.
                if (profile.codePageId == 65001) {
                    charByteWidth = MultiByteDetector.detect(bytes);
                } else if (bytes.length > 1) {
                    charByteWidth = 2;
                } else {
                    charByteWidth = 1;
                }
                if (charByteWidth != 1) {
                    // A double-width character counts twice: with charWidth 12 and widthScale 2 it
                    // advances the position by 48 dots.
                    charWidth <<= 1;
                }
                if (!pageMode) {
                    lineX += charWidth * widthScale;
                    // Each character that leaves lineX at or past maxWidth adds one line to the
                    // duration; lineX itself is not reset here.
                    if (lineX >= maxWidth) {
                        durationMs += settings.toDots(2, 1);
                    }
                    // A line shorter than savedX cannot be the one holding the placeholder, so the
                    // pending right-align state is dropped.
                    if (lineX < savedX) {
                        savedX = 0;
                        savedOffset = 0;
                    }
                    // Only text written after a right-align placeholder adds to savedOffset.
                    if (savedX > 0) {
                        savedOffset += charWidth * widthScale;
                    }
                } else {
                    // A character that would pass the area width closes the line first and then
                    // starts the new line with its own width. With width 576, position 560 and a
                    // 24-dot character, the line is flushed and pageXPos becomes 24; reaching
                    // exactly 576 does not wrap.
                    if (pageXPos + charWidth * widthScale > this.printAreaWidth) {
                        flushLine();
                        pageXPos = charWidth * widthScale;
                    } else {
                        pageXPos += charWidth * widthScale;
                    }
                    // usage count per font, code page, byte width, height scale and width scale
                    try {
                        // Each missing level on the path from font to width scale is created with
                        // a count of 1 for this character, and an existing path has its count
                        // incremented.
                        HashMap yacodes = new HashMap();
                        HashMap yawidth = new HashMap();
                        HashMap yaheight = new HashMap();
                        HashMap hunder = (HashMap) fontUsage.get(Integer.valueOf(fontIndex));
                        if (hunder == null) {
                            yaheight.put(Integer.valueOf(widthScale), Integer.valueOf(1));
                            yawidth.put(Integer.valueOf(heightScale), yaheight);
                            yacodes.put(Integer.valueOf(charByteWidth), yawidth);
                            HashMap ygroup = new HashMap();
                            ygroup.put(Integer.valueOf(codePage), yacodes);
                            fontUsage.put(Integer.valueOf(fontIndex), ygroup);
                        } else {
                            HashMap ygroup = (HashMap) hunder.get(Integer.valueOf(codePage));
                            if (ygroup == null) {
                                yaheight.put(Integer.valueOf(widthScale), Integer.valueOf(1));
                                yawidth.put(Integer.valueOf(heightScale), yaheight);
                                HashMap codes = new HashMap();
                                codes.put(Integer.valueOf(charByteWidth), yawidth);
                                hunder.put(Integer.valueOf(codePage), codes);
                            } else {
                                HashMap heights = (HashMap) ygroup.get(Integer.valueOf(charByteWidth));
                                if (heights == null) {
                                    yaheight.put(Integer.valueOf(widthScale), Integer.valueOf(1));
                                    HashMap newHeights = new HashMap();
                                    newHeights.put(Integer.valueOf(heightScale), yaheight);
                                    ygroup.put(Integer.valueOf(charByteWidth), newHeights);
                                    hunder.put(Integer.valueOf(codePage), ygroup);
                                } else {
                                    HashMap widths = (HashMap) heights.get(Integer.valueOf(heightScale));
                                    if (widths == null) {
                                        HashMap newWidths = new HashMap();
                                        newWidths.put(Integer.valueOf(widthScale), Integer.valueOf(1));
                                        heights.put(Integer.valueOf(heightScale), newWidths);
                                    } else {
                                        Integer seq = (Integer) widths.get(Integer.valueOf(widthScale));
                                        if (seq == null) {
                                            widths.put(Integer.valueOf(widthScale), Integer.valueOf(1));
                                        } else {
                                            widths.put(Integer.valueOf(widthScale), Integer.valueOf(seq.intValue() + 1));
                                        }
                                        heights.put(Integer.valueOf(heightScale), widths);
                                    }
                                    ygroup.put(Integer.valueOf(charByteWidth), heights);
                                    hunder.put(Integer.valueOf(codePage), ygroup);
                                }
                            }
                            fontUsage.put(Integer.valueOf(fontIndex), hunder);
                        }
                    } catch (Exception ex) {
                        throw new PrinterException(106, ex.getMessage());
                    }
                }
                // Bytes are written one at a time to output or to the current page, and each is
                // counted for the duration estimate.
                int byteI = 0;
                while (true) {
                    if (byteI >= bytes.length) {
                        break;
                    }
                    totalBytes++;
                    if (!pageMode) {
                        output.write(bytes[byteI]);
                    } else {
                        currentPage.write(bytes[byteI]);
                    }
                    byteI++;
                }
            } catch (UnsupportedEncodingException e) {
                // an unsupported charset name fails the text
                throw new PrinterException(106, e.getMessage());
            }
            lineCharCount++;
            atLineStart = false;
            recSepPos++;
        }
        // Text that ends without a break still gets its right-align placeholder filled; the line
        // itself is not terminated.
        if (lineCharCount != 0) {
            patchSavedX();
            lineCharCount = 0;
        }
        // The byte count, tabs included, is added to the duration once per call.
        durationMs += settings.toDots(1, totalBytes);
        return output.toByteArray();
    }

    /** Encode prepared raster data at the given feed and alignment. */
    public final byte[] encodeRaster(byte[] raster, int feed, int width, int alignment, int pageDots) throws PrinterException {
        // Frames raster bytes prepared elsewhere. It appends to the shared output the direction
        // and print area from the profile, leading space, a pre-feed, an optional horizontal
        // offset, the raster as given and a closing zero feed.
        layoutPass = 1;
        if (profile.fontType == 1 || profile.fontType == 3)
            printAreaWidth = toHeightDots(profile.pageArea[2]);
        else
            printAreaWidth = toWidthDots(profile.pageArea[3]);
        try {
            if (profile.fontType == 1) {
                output.write(new byte[]{0x1B, 0x54, 0x00});
            } else if (profile.fontType == 2) {
                output.write(new byte[]{});
            } else if (profile.fontType == 3) {
                output.write(new byte[]{});
            } else if (profile.fontType == 4) {
                output.write(new byte[]{});
            }
            int x = toHeightDots(profile.pageArea[0]);
            int y = toWidthDots(profile.pageArea[1]);
            int w = toHeightDots(profile.pageArea[2]);
            int h = toWidthDots(profile.pageArea[3]);
            output.write(new byte[]{0x1B, 0x57, (byte) (x % 256), (byte) (x / 256),
                            (byte) (y % 256), (byte) (y / 256), (byte) (w % 256), (byte) (w / 256),
                            (byte) (h % 256), (byte) (h / 256)});
            if (profile.leadingSpace > 0) {
                int lead = toWidthDots(profile.leadingSpace);
                for (int i = 0; i < lead / 255; i++) {
                    output.write(new byte[]{});
                }
                output.write(new byte[]{});
            }
            // The pre-feed is the requested feed minus the profile line gap, both in width dots. A
            // result of zero or less writes nothing, and the cast keeps only the low byte of
            // larger values.
            int spacing = toWidthDots(feed) - toWidthDots(profile.lineGap);
            if (spacing > 0) {
                output.write(new byte[]{0x1B, 0x4A, (byte) spacing});
            }
            if (pageDots == -12) {
                int widthValue = toWidthDots(profile.lineGap) + 6;
                output.write(new byte[]{0x1B, 0x4A, (byte) widthValue});
            }
            int alignX;
            // -2 centers and -3 aligns right against printAreaWidth; with an area of 576 and width
            // 384, -2 gives 96 and -3 gives 192.
            if (alignment == -2) {
                alignX = (printAreaWidth - width) / 2;
            } else if (alignment == -3) {
                alignX = printAreaWidth - width;
            } else {
                // Zero and other negative values fall back to profile.heightValue, which is then
                // converted like a given value.
                if (alignment <= 0) {
                    alignment = profile.heightValue;
                }
                alignX = toHeightDots(alignment);
            }
            // An offset of 0 writes no position chunk, so the raster starts where the area begins.
            if (alignX != 0) {
                int xl = alignX % 256;
                int xh = alignX / 256;
                output.write(new byte[]{0x1B, 0x24, 0x00, 0x00, 0x1B, 0x5C, (byte) xl, (byte) xh});
            }
            output.write(raster);
            output.write(new byte[]{0x1B, 0x4A, 0x00});
        } catch (Exception e) {
            throw new PrinterException(106, e.getMessage());
        } finally {
            pageMode = false;
            layoutPass = 0;
        }
        return output.toByteArray();
    }

    /** Build a batch of printable items and assemble the final output buffer. */
    public final byte[] encodeBatch(List items, int docType) throws PrinterException {
        // Lays out all items in page mode into one set of page buffers, then writes one header
        // sized from the widest line. layoutPass is not set here and stays 0, as the constructor
        // and the other methods' finally blocks leave it, so flushLine writes no alignment or
        // position chunks for batch lines.
        pageMode = true;
        heightScale = 1;
        widthScale = 1;
        codePage = profile.codePageId;
        fontIndex = profile.defaultFont;
        documentDir = docType;
        headerBuffer = new ByteSink();
        currentPage = new ByteSink();
        currentPage.write(new byte[]{0x1B, 0x4A, 0x00});
        pages = new ArrayList();
        pages.add(currentPage);
        try {
            fontUsage = new HashMap();
            String lastData = "";
            String prevData = lastData;
            for (int i = 0; i < items.size(); i++) {
                // Each item must be a Map holding a String PrintData and an Integer
                // RecLineSpacing; a missing spacing fails on unboxing and surfaces as
                // PrinterException 106.
                Map item = (Map) items.get(i);
                String printData = (String) item.get("PrintData");
                if (i == 0 && items.size() == 1) {
                    lastData = printData;
                }
                int recSep = ((Integer) item.get("RecLineSpacing")).intValue();
                // Spacing is taken per item, so lines closed while an item is encoded use that
                // item's RecLineSpacing. Items with null or empty data are skipped, but their
                // spacing still replaces lineSpacing.
                lineSpacing = toWidthDots(recSep);
                if (printData != null && !printData.equals("")) {
                    // Each call to encodeText appends another set of init and setup fragments to
                    // headerBuffer.
                    encodeText(printData, true);
                    prevData = "";
                }
            }
            // A single item with empty PrintData makes the method return output as it stands, with
            // no header or page buffers.
            if (pages.size() <= 0 || !prevData.equals("") || (items.size() == 1 && lastData.length() <= 0)) {
                return output.toByteArray();
            }
            int lineSpace = toWidthDots(profile.lineFeed);
            int height = 24;
            int fHeight = 1;
            int decount = 1;
            int[] printerFonts = PrinterProfile.fontWidths(profile.fontSizeIndex);
            int[] lineFonts = PrinterProfile.fontWidths(profile.heightIndex);
            Iterator iter = fontUsage.keySet().iterator();
            while (iter.hasNext()) {
                int fKey = ((Integer) iter.next()).intValue();
                HashMap codepage = (HashMap) fontUsage.get(Integer.valueOf(fKey));
                Iterator iter2 = codepage.keySet().iterator();
                while (iter2.hasNext()) {
                    Integer cKey = (Integer) iter2.next();
                    HashMap yfont = (HashMap) codepage.get(cKey);
                    Iterator iter3 = yfont.keySet().iterator();
                    while (iter3.hasNext()) {
                        HashMap xfont = (HashMap) yfont.get(iter3.next());
                        Iterator iter4 = xfont.keySet().iterator();
                        while (iter4.hasNext()) {
                            Integer xKey = (Integer) iter4.next();
                            int tempwidth = printerFonts[fKey] * xKey.intValue();
                            if (decount < tempwidth) {
                                fHeight = xKey.intValue();
                                decount = tempwidth;
                                height = printerFonts[fKey];
                            }
                        }
                    }
                }
            }
            // The last line is never closed by flushLine, so its height is added to yCursor here,
            // and its width is checked against maxPageX.
            yCursor += decount;
            if (this.maxPageX < pageXPos) {
                this.maxPageX = pageXPos;
            }
            // When the last line has characters, its leading feed is replaced by index; when it
            // has none, that chunk is removed.
            if (fontUsage.size() > 0) {
                currentPage.chunks.set(0, new byte[]{});
            } else {
                currentPage.chunks.remove(0);
            }
            headerBuffer.write(new byte[]{});
            headerBuffer.write(new byte[]{});
            if (documentDir == 258) {
                headerBuffer.write(new byte[]{});
            } else {
                headerBuffer.write(new byte[]{});
            }
            headerBuffer.write(new byte[]{0x1B, 0x33, (byte) lineSpace});
            // The print area starts at 0,0. Its first size is maxWidth in height dots and its
            // second is maxPageX; with maxPageX 400 the last two bytes are 144 and 1.
            int vy = toHeightDots(profile.maxWidth);
            int vyLow = vy % 256;
            int vyHigh = vy / 256;
            int vx = this.maxPageX;
            int vxLow = vx % 256;
            int vxHigh = vx / 256;
            headerBuffer.write(new byte[]{0x1B, 0x57, 0x00, 0x00, 0x00, 0x00,
                            (byte) vyLow, (byte) vyHigh, (byte) vxLow, (byte) vxHigh});
            output.write(headerBuffer.toByteArray());
            for (int pageIndex = 0; pageIndex < pages.size(); pageIndex++) {
                currentPage = (ByteSink) pages.get(pageIndex);
                if (currentPage != null) {
                    output.write(currentPage.toByteArray());
                }
            }
            output.write(new byte[]{0x1B, 0x4A, 0x00});
            output.write(new byte[]{});
        } catch (Exception e) {
            throw new PrinterException(106, e.getMessage());
        } finally {
            // Only pageMode is cleared, because layoutPass was never raised.
            pageMode = false;
        }
        return output.toByteArray();
    }

    /** Encode a graphic as a single bit image. */
    private byte[] buildBitImage(GraphicData data, int indDots) throws PrinterException {
        // Sizes for 0x1D 0x2A are rounded up: width 100 gives 13 eight-dot columns, and height 50
        // gives 8, a multiple of 4.
        int widthBytes = (data.width + 7) / 8;
        int heightBytes = ((data.height + 31) / 32) << 2;
        // The printed width is the image width times the settings' Y scale; alignment offsets are
        // computed from it.
        int width = data.width * settings.getYScale();
        byte[] raster = data.image.getRowData();
        if (raster != null) {
            ByteSink buf = new ByteSink();
            buf.write(new byte[]{0x1D, 0x2A, (byte) widthBytes, (byte) heightBytes});
            buf.write(raster);
            // Feed after the image: its height in dots (heightBytes times 8) minus the line gap
            // less 3, written as 255-dot chunks plus one chunk for the rest.
            int indUp = (heightBytes << 3) - (toWidthDots(profile.lineGap) - 3);
            for (int i = 0; i < indUp / 255; i++) {
                buf.write(new byte[]{});
            }
            buf.write(new byte[]{});
            // Offsets exist only in layout pass 1. Centered or right alignMode wins over
            // data.alignment, whose -2 and -3 center or right-align, and any other value of 0 or
            // less uses indDots.
            if (layoutPass == 1) {
                int indLeft;
                if (this.alignMode == 1) {
                    indLeft = (printAreaWidth - width) / 2;
                } else if (this.alignMode == 2) {
                    indLeft = printAreaWidth - width;
                } else {
                    indLeft = data.alignment;
                    if (indLeft == -2) {
                        indLeft = (printAreaWidth - width) / 2;
                    } else if (indLeft == -3) {
                        indLeft = printAreaWidth - width;
                    } else if (indLeft <= 0) {
                        indLeft = indDots;
                    }
                }
                if (indLeft != 0) {
                    int xl = indLeft % 256;
                    int xh = indLeft / 256;
                    buf.write(new byte[]{0x1B, 0x24, 0x00, 0x00, 0x1B, 0x5C, (byte) xl, (byte) xh});
                }
            }
            // Prints the stored image with 0x1D 0x2F, then sets the left margin back to 0 with
            // 0x1D 0x4C.
            buf.write(new byte[]{0x1D, 0x2F, 0x00});
            buf.write(new byte[]{0x1D, 0x4C, 0x00, 0x00});
            return buf.toByteArray();
        }
        // getRowData leaves an image too large for this command unconverted
        throw new PrinterException(106, "The image is too large.");
    }

    /** Encode the image stripes of a graphic, repeating the header before each stripe. */
    private byte[] buildGraphicStrip(GraphicData data, int indDots, int feedDots, ByteSink header) throws PrinterException {
        int width = data.width * settings.getYScale();
        // maxFeed is the area size along the feed direction, taken from the member of pageArea
        // that printAreaWidth did not use.
        int maxFeed = profile.fontType != 1 && profile.fontType != 3
                ? toHeightDots(profile.pageArea[2]) : toWidthDots(profile.pageArea[3]);
        List planes = data.image.getPages();
        int indLeft;
        // Outside layout pass 1 the stripes start at the left edge.
        if (layoutPass == 1) {
            if (this.alignMode == 1) {
                indLeft = (printAreaWidth - width) / 2;
            } else if (this.alignMode == 2) {
                indLeft = printAreaWidth - width;
            } else {
                indLeft = data.alignment;
                if (indLeft == -2) {
                    indLeft = (printAreaWidth - width) / 2;
                } else if (indLeft == -3) {
                    indLeft = printAreaWidth - width;
                } else if (indLeft <= 0) {
                    indLeft = indDots;
                }
            }
        } else {
            indLeft = 0;
        }
        if (planes != null) {
            ByteSink strip = new ByteSink();
            // Feed after each 24-dot stripe, shortened by the line gap less 3; a 6-dot gap gives
            // 21.
            int iMaxDensity = 24 - (toWidthDots(profile.lineGap) - 3);
            // Stripes are written only while feedDots stays within maxFeed, and feedDots grows by
            // 24 for each one. With maxFeed 100 and a start of 0, at most five stripes fit, at 0,
            // 24, 48, 72 and 96.
            for (int i = 0; i < planes.size() && feedDots <= maxFeed; feedDots += 24, i++) {
                strip.write(header.toByteArray());
                if (feedDots > 0) {
                    for (int k = 0; k < feedDots / 255; k++) {
                        strip.write(new byte[]{});
                    }
                    strip.write(new byte[]{});
                }
                byte[] plane = (byte[]) planes.get(i);
                // The height factor is fixed at 3 (24 dots), so the command takes x times 24 data
                // bytes, and x is plane.length / 24.
                strip.write(new byte[]{0x1D, 0x2A, (byte) (plane.length / 24), 0x03});
                strip.write(plane);
                strip.write(new byte[]{0x1B, 0x4A, (byte) iMaxDensity});
                if (indLeft != 0) {
                    int xl = indLeft % 256;
                    int xh = indLeft / 256;
                    strip.write(new byte[]{0x1B, 0x24, 0x00, 0x00, 0x1B, 0x5C, (byte) xl, (byte) xh});
                }
                strip.write(new byte[]{0x1D, 0x2F, 0x00});
            }
            strip.write(new byte[]{0x1D, 0x4C, 0x00, 0x00});
            return strip.toByteArray();
        }
        return null;
    }

    /** Encode the image stripes of a graphic. */
    private byte[] buildGraphicRows(GraphicData data, int yMax) throws PrinterException {
        // Builds the stripes under one header written by the caller. Each stripe is defined with
        // 0x1D 0x2A, positioned and printed with 0x1D 0x2F, and the left margin is cleared at the
        // end; the method returns null when the image gives no stripe list.
        int indLeft = 0;
        int width = data.width * settings.getYScale();
        try {
            List planes = data.image.getPages();
            if (layoutPass == 1) {
                if (this.alignMode == 1) {
                    indLeft = (printAreaWidth - width) / 2;
                } else if (this.alignMode == 2) {
                    indLeft = printAreaWidth - width;
                } else {
                    indLeft = data.alignment;
                    if (indLeft == -2) {
                        indLeft = (printAreaWidth - width) / 2;
                    } else if (indLeft == -3) {
                        indLeft = printAreaWidth - width;
                    } else if (indLeft <= 0) {
                        indLeft = yMax;
                    }
                }
            }
            if (planes != null) {
                ByteSink chunkBuf = new ByteSink();
                int iMaxDensity = 24 - (toWidthDots(profile.lineGap) - 3);
                for (int i = 0; i < planes.size(); i++) {
                    byte[] plane = (byte[]) planes.get(i);
                    chunkBuf.write(new byte[]{0x1D, 0x2A, (byte) (plane.length / 24), 0x03});
                    chunkBuf.write(plane);
                    // Only the first stripe is followed by the line-gap feed; every later stripe
                    // gets a different chunk.
                    if (i == 0) {
                        chunkBuf.write(new byte[]{0x1B, 0x4A, (byte) iMaxDensity});
                    } else {
                        chunkBuf.write(new byte[]{});
                    }
                    if (indLeft != 0) {
                        int xl = indLeft % 256;
                        int xh = indLeft / 256;
                        chunkBuf.write(new byte[]{0x1B, 0x24, 0x00, 0x00, 0x1B, 0x5C, (byte) xl, (byte) xh});
                    }
                    chunkBuf.write(new byte[]{0x1D, 0x2F, 0x00});
                }
                chunkBuf.write(new byte[]{0x1D, 0x4C, 0x00, 0x00});
                return chunkBuf.toByteArray();
            }
            return null;
        } catch (PrinterException e) {
            throw e;
        }
    }

    /** Encode a graphic through the GS ( L graphics commands. */
    private byte[] buildQrCodeBlock(GraphicData data, int indDots) throws PrinterException {
        // Writes the encoded bitmap behind the first GS ( L header. It then positions the block
        // and writes the second GS ( L command, and finally moves the paper by the line gap,
        // adjusted for any padding that brought a short image up to 21 dots.
        int height = 0;
        int iMaxDensity = 0;
        int width = data.width * settings.getYScale();
        byte[] bitmap = null;
        try {
            if (data.bitmap != null) {
                bitmap = data.bitmap.encode(0, false);
                // A bitmap longer than 393216 bytes is refused with PrinterException(114, 206)
                // before anything is written.
                if (bitmap.length > 393216) {
                    throw new PrinterException(114, 206);
                }
            }
            if (bitmap != null) {
                ByteSink buf = new ByteSink();
                int indLeft = 0;
                buf.write(new byte[]{0x1D, 0x28, 0x4C, 0x05, 0x00, 0x30, 0x51, 0x43, 0x4C, 0x52});
                buf.write(bitmap);
                // Heights below 21 are padded to 21 for the feed arithmetic.
                if (data.height >= 21) {
                    height = data.height;
                } else {
                    height = 21;
                }
                iMaxDensity = toWidthDots(profile.lineGap) - 3;
                int indUp = height - iMaxDensity;
                for (int i = 0; i < indUp / 255; i++) {
                    buf.write(new byte[]{});
                }
                buf.write(new byte[]{});
                if (layoutPass == 1) {
                    if (this.alignMode == 1) {
                        indLeft = (printAreaWidth - width) / 2;
                    } else if (this.alignMode == 2) {
                        indLeft = printAreaWidth - width;
                    } else {
                        indLeft = data.alignment;
                        if (indLeft == -2) {
                            indLeft = (printAreaWidth - width) / 2;
                        } else if (indLeft == -3) {
                            indLeft = printAreaWidth - width;
                        } else if (indLeft <= 0) {
                            indLeft = indDots;
                        }
                    }
                    if (indLeft != 0) {
                        int xl = indLeft % 256;
                        int xh = indLeft / 256;
                        buf.write(new byte[]{0x1B, 0x24, 0x00, 0x00, 0x1B, 0x5C, (byte) xl, (byte) xh});
                    }
                }
                buf.write(new byte[]{0x1D, 0x28, 0x4C, 0x06, 0x00, 0x30, 0x55, 0x30, 48, 0x01, 0x01});
                // The final move is the line gap less 3, minus the padding. With data.height 30
                // and a 6-dot gap, a 3-dot ESC J feed follows; with data.height 15 the result is
                // -3, sent through 0x1D 0x5C as 253 and 255, the 16-bit two's complement.
                int indDown = height - data.height;
                if (iMaxDensity - indDown > 0) {
                    buf.write(new byte[]{0x1B, 0x4A, (byte) (iMaxDensity - indDown)});
                } else if (iMaxDensity - indDown < 0) {
                    buf.write(new byte[]{0x1D, 0x5C, (byte) ((iMaxDensity - indDown) + 256), (byte) -1});
                }
                buf.write(new byte[]{0x1D, 0x4C, 0x00, 0x00});
                return buf.toByteArray();
            }
            return null;
        } catch (PrinterException e) {
            throw e;
        }
    }

    /** Build a buffer holding a null command payload. */
    private byte[] buildFormFeed() {
        ByteSink buf = new ByteSink();
        buf.write((byte[]) null);
        return buf.toByteArray();
    }

    /** Assemble page layout/initialization commands. */
    private byte[] buildPageSetup() {
        // Collects the fixed setup fragments in order: block size from the settings' dot width and
        // height, the line value from the profile line feed, the default font row, the data index,
        // mode or flags, the code-page extras, and the palette when feedMode is 2.
        ByteSink buf = new ByteSink();
        buf.write(commands.getBlock(settings.getDotWidth(), settings.getDotHeight()));
        int indHeight = toWidthDots(profile.lineFeed);
        buf.write(commands.getWidthAt(indHeight));
        // A failure in getRow or getDataAt drops only that fragment; the rest of the setup is
        // still built.
        try {
            buf.write(commands.getRow(profile.defaultFont));
        } catch (PrinterException e) {
        }
        try {
            buf.write(commands.getDataAt(profile.dataIndex));
        } catch (PrinterException e) {
        }
        // Since 0x103 is 259, the test holds only when all three masked bits are set; the flags
        // fragment is also chosen only when the character table is empty.
        if ((profile.typeFlags & 0x103) == 259 && profile.charTable.size() == 0) {
            buf.write(commands.getFlags());
        } else {
            buf.write(commands.getMode());
        }
        if (profile.codePageId == 932) {
            buf.write(commands.getValueAt(1));
        } else if (profile.codePageId == 65001) {
            buf.write(commands.getValueAt(8));
            buf.write(commands.getDefaults());
        }
        if (profile.feedMode == 2) {
            buf.write(commands.getPalette());
        }
        return buf.toByteArray();
    }

    /** Reset the character styles and build basic initialization commands. */
    private byte[] buildInitSequence() throws PrinterException {
        // Sets the tracked styles to 0 and writes the matching getSubRegion(0, 0) along with five
        // fixed fragments; widthScale and heightScale are not changed here.
        ByteSink buf = new ByteSink();
        widthStyle = 0;
        heightStyle = 0;
        buf.write(commands.getSubRegion(widthStyle, heightStyle));
        buf.write(commands.getSize());
        buf.write(commands.getHeaderBytes());
        buf.write(commands.getTrailer());
        buf.write(commands.getRaw());
        buf.write(commands.getStatus());
        return buf.toByteArray();
    }

    /** Scale a height-based dimension using the current print mode settings. */
    private int toHeightDots(int base) {
        // Both conversions depend on the model stored by configure, so the same profile value can
        // give different dot counts on each model.
        return settings.scaleDefault(printerModel, 1, base);
    }

    /** Scale a width-based dimension using the current print mode settings. */
    private int toWidthDots(int base) {
        return settings.scaleAlternate(printerModel, 1, base);
    }

    /** Close the current page-mode line and start a new one. */
    private void flushLine() {
        // Closes the current page-mode line. It ends the line with a feed sized from lineSpacing
        // and the tallest height scale, sets the line's alignment, adds the line's height to
        // yCursor and opens a new page buffer. lineWidth keeps the width before pageXPos is
        // cleared.
        int lineWidth = pageXPos;
        // Returns without effect when the line has no counted characters, unless a barcode is
        // being built at a line start, so empty lines add no page buffers.
        if (fontUsage.size() <= 0 && (!atLineStart || !inBarcode)) {
            return;
        }
        if (this.maxPageX < pageXPos) {
            this.maxPageX = pageXPos;
        }
        int decount = 1;
        // decount ends as the largest height scale used on the line, read from the fourth key
        // level, and is at least 1.
        Iterator iter = fontUsage.keySet().iterator();
        while (iter.hasNext()) {
            int fKey = ((Integer) iter.next()).intValue();
            HashMap codepage = (HashMap) fontUsage.get(Integer.valueOf(fKey));
            Iterator iter2 = codepage.keySet().iterator();
            while (iter2.hasNext()) {
                int cKey = ((Integer) iter2.next()).intValue();
                HashMap yfont = (HashMap) codepage.get(Integer.valueOf(cKey));
                Iterator iter3 = yfont.keySet().iterator();
                while (iter3.hasNext()) {
                    HashMap xfont = (HashMap) yfont.get(iter3.next());
                    Iterator iter4 = xfont.keySet().iterator();
                    while (iter4.hasNext()) {
                        int xKey = ((Integer) iter4.next()).intValue();
                        if (decount < xKey) {
                            decount = xKey;
                        }
                    }
                }
            }
        }
        int spacing = lineSpacing;
        // With lineSpacing 30 and height scale 2 the feed is 33 dots. A barcode line at a line
        // start drops the spacing and gets 3.
        int indHeight = (spacing + (decount * 3)) - 3;
        if (atLineStart && inBarcode) {
            indHeight -= spacing;
        }
        // The cast keeps only the low byte, so a feed above 255 dots wraps.
        currentPage.write(new byte[]{0x1B, 0x4A, (byte) indHeight});
        pages.set(pages.size() - 1, currentPage);
        pageXPos = 0;
        // yHeight ends as the largest font height times height scale; a 24-dot font at height
        // scale 2 gives 48, which is added to yCursor.
        int rowHeight = 24;
        int[] printerFonts = PrinterProfile.fontWidths(profile.fontSizeIndex);
        Iterator iter5 = fontUsage.keySet().iterator();
        int yHeight = 1;
        int fHeight = 1;
        while (iter5.hasNext()) {
            int fKey2 = ((Integer) iter5.next()).intValue();
            HashMap codepage2 = (HashMap) fontUsage.get(Integer.valueOf(fKey2));
            Iterator iter6 = codepage2.keySet().iterator();
            while (iter6.hasNext()) {
                Integer cKey2 = (Integer) iter6.next();
                HashMap yfont2 = (HashMap) codepage2.get(cKey2);
                Iterator iter7 = yfont2.keySet().iterator();
                while (iter7.hasNext()) {
                    HashMap xfont2 = (HashMap) yfont2.get(iter7.next());
                    Iterator iter8 = xfont2.keySet().iterator();
                    while (iter8.hasNext()) {
                        Integer xKey2 = (Integer) iter8.next();
                        int tempwidth = printerFonts[fKey2] * xKey2.intValue();
                        if (yHeight < tempwidth) {
                            yHeight = tempwidth;
                            fHeight = xKey2.intValue();
                            rowHeight = printerFonts[fKey2];
                        }
                    }
                }
            }
        }
        // The closed line's leading zero feed is replaced by index so that headerLineCount still
        // points at its position chunk.
        currentPage.chunks.set(0, new byte[]{});
        if (layoutPass == 1) {
            byte[] alignment = buildAlignment(lineWidth);
            if (alignment != null) {
                currentPage.chunks.set(headerLineCount, alignment);
            }
        }
        // The usage map starts empty for the next line, which is what makes the next flush of a
        // line without characters return early.
        fontUsage = new HashMap();
        yCursor += yHeight;
        currentPage = new ByteSink();
        pages.add(currentPage);
        // The new line starts with a zero feed and, in layout pass 1, a zeroed position chunk that
        // a later alignment can replace.
        currentPage.write(new byte[]{0x1B, 0x4A, 0x00});
        if (layoutPass == 1) {
            currentPage.write(new byte[]{0x1B, 0x24, 0x00, 0x00, 0x1B, 0x5C, 0x00, 0x00});
            // a later page has no leading space, so its alignment chunk is the second one
            headerLineCount = 1;
        }
    }

    /** Apply saved alignment back to the output stream. */
    private void patchSavedX() {
        // Fills the zero placeholder left by a mid-line right-align command with the space still
        // free on the line.
        if (savedX == 0) {
            return;
        }
        int maxWidth = toHeightDots(profile.maxWidth);
        // With maxWidth 576, savedX 200 and 120 dots of text after it, the offset is 256, written
        // as 0 and 1.
        int indLeft = (maxWidth - savedX) - savedOffset;
        // When the text already reaches or passes maxWidth, the placeholder keeps offset 0 and the
        // saved state stays, for encodeText to drop on a later line.
        if (indLeft <= 0) {
            return;
        }
        // Scans from the newest chunk back, so the most recently written placeholder is the one
        // filled; only a chunk that is exactly the four placeholder bytes matches.
        for (int iChunk = output.chunks.size() - 1; iChunk >= 0; iChunk--) {
            byte[] existing = (byte[]) output.chunks.elementAt(iChunk);
            if (existing.length == 4 && existing[0] == 0x1B && existing[1] == 0x5C
                    && existing[2] == 0x00 && existing[3] == 0x00) {
                int xl = indLeft % 256;
                int xh = indLeft / 256;
                output.chunks.set(iChunk, new byte[]{0x1B, 0x5C, (byte) xl, (byte) xh});
                break;
            }
        }
        savedX = 0;
        savedOffset = 0;
    }

    /** Build line alignment command for the given width. */
    private byte[] buildAlignment(int width) {
        // Returns null for a width of 0 or less and for alignMode 0, so callers keep the position
        // chunk already in place. With an area of 576 and a width of 200, centering gives 188,
        // written as 188 and 0.
        byte[] indLeft = null;
        if (width <= 0) {
            return indLeft;
        }
        if (this.alignMode == 1) {
            int iLeft = (printAreaWidth - width) / 2;
            int xl = iLeft % 256;
            int xh = iLeft / 256;
            indLeft = new byte[]{0x1B, 0x24, 0x00, 0x00, 0x1B, 0x5C, (byte) xl, (byte) xh};
        } else if (this.alignMode == 2) {
            int iLeft = printAreaWidth - width;
            int xl = iLeft % 256;
            int xh = iLeft / 256;
            indLeft = new byte[]{0x1B, 0x24, 0x00, 0x00, 0x1B, 0x5C, (byte) xl, (byte) xh};
        }
        return indLeft;
    }

    /** Parse escape/control sequences embedded in text. */
    private byte[] parseEscape(String data, int offset, int[] outCount) throws PrinterException {
        // Decodes one control sequence that starts at offset, just past its two-character prefix,
        // and returns the bytes to write. It may open with up to ten digits, which become rawValue
        // and set flag2, followed by a command marker; otherwise a named command is matched
        // directly.
        ByteSink buf = new ByteSink();
        int length = data.length();
        int selection = 1;
        int pos;
        int ctrlLen;
        int rawValue;
        boolean isRaw;
        boolean flag2;

        if (offset <= length - 1) {
            if (data.charAt(offset) >= '0' && data.charAt(offset) <= '9') {
                try {
                    pos = offset;
                    rawValue = 0;
                    // At most ten digits are read, and pos then points at the command marker. For
                    // "12" rawValue is 12 and ctrlLen is 3.
                    for (; pos < offset + 10 && pos < data.length(); pos++) {
                        int c = data.charAt(pos);
                        if (c < '0' || c > '9') {
                            break;
                        }
                        rawValue = rawValue * 10 + (c - '0');
                    }
                    ctrlLen = pos - offset + 1;
                    isRaw = true;
                    flag2 = true;
                } catch (Throwable t) {
                    // Any failure while the digits are read consumes one character and writes
                    // nothing.
                    outCount[0] = 1;
                    return buf.toByteArray();
                }
            } else {
                pos = offset;
                isRaw = false;
                // Named commands are tried by prefix in a fixed order. The first match writes its
                // fragment, if it has one, and sets ctrlLen to the characters it spans; matches
                // that write nothing are still consumed.
                if (!data.startsWith("", offset)) {
                    if (!data.startsWith("", offset)) {
                        if (data.startsWith("", offset)) {
                            buf.write(commands.getHeaderBytes());
                            ctrlLen = 4;
                        } else if (data.startsWith("", offset)) {
                            ctrlLen = 3;
                        } else if (!data.startsWith("", offset)) {
                            if (!data.startsWith("", offset)) {
                                if (data.startsWith("", offset)) {
                                    buf.write(commands.getStatus());
                                    ctrlLen = 5;
                                } else if (data.startsWith("", offset)) {
                                    ctrlLen = 4;
                                } else if (!data.startsWith("", offset)) {
                                    if (data.startsWith("", offset)) {
                                        ctrlLen = 4;
                                    } else if (!data.startsWith("", offset)) {
                                        if (data.startsWith("", offset)) {
                                            buf.write(commands.getChecksum());
                                            // Centering is recorded in alignMode for the page-mode
                                            // alignment and the image and barcode offsets.
                                            this.alignMode = 1;
                                            ctrlLen = 3;
                                        } else if (data.startsWith("", offset)) {
                                            // A right-align command partway through a line-mode
                                            // line writes a zero relative-position placeholder and
                                            // records lineX; patchSavedX fills in the offset once
                                            // the rest of the line's width is known. At a line
                                            // start or in page mode the plain fragment is written
                                            // instead.
                                            if (this.lineCharCount != 0 && !this.pageMode) {
                                                // placeholder offset, patched when the line ends
                                                buf.write(new byte[]{0x1B, 0x5C, 0x00, 0x00});
                                                this.savedX = this.lineX;
                                                this.savedOffset = 0;
                                            } else {
                                                buf.write(this.commands.getCount());
                                            }
                                            this.alignMode = 2;
                                            ctrlLen = 3;
                                        } else if (data.startsWith("", offset)) {
                                            // Resets styles, alignment and scale together, so
                                            // later character widths return to their base value.
                                            buf.write(buildInitSequence());
                                            this.alignMode = 0;
                                            this.widthScale = 1;
                                            this.heightScale = 1;
                                            ctrlLen = 2;
                                        } else {
                                            // When no named command matches, the sequence takes
                                            // the numeric path with no digits, so the checks below
                                            // see flag2 false and rawValue 0.
                                            isRaw = true;
                                            ctrlLen = 1;
                                        }
                                    } else {
                                        ctrlLen = 5;
                                    }
                                } else {
                                    ctrlLen = 5;
                                }
                            } else {
                                buf.write(commands.getStyle());
                                ctrlLen = 4;
                            }
                        } else {
                            ctrlLen = 4;
                        }
                    } else {
                        buf.write(commands.getStart());
                        ctrlLen = 3;
                    }
                } else {
                    ctrlLen = 3;
                }
                flag2 = false;
                rawValue = 0;
            }
        } else {
            // An offset past the end of the text takes the same path with no value.
            pos = offset;
            isRaw = true;
            ctrlLen = 1;
            flag2 = false;
            rawValue = 0;
        }

        if (!isRaw) {
            outCount[0] = ctrlLen;
            return buf.toByteArray();
        }

        if (data.startsWith("", pos)) {
            // In page mode this command is only consumed. In line mode the value is capped at 100,
            // and becomes 100 when no digits were given, so 150 also gives 100; a partial line is
            // ended with a newline first.
            if (pageMode) {
                outCount[0] = ctrlLen + 1;
            } else {
                if (!flag2 || rawValue > 100) {
                    rawValue = 100;
                }
                ctrlLen++;
                if (lineCharCount != 0) {
                    buf.write("\n");
                    lineCharCount = 0;
                }
                buf.write(commands.getLine(rawValue));
                durationMs += settings.toDots(3, 1);
                atLineStart = true;
                outCount[0] = ctrlLen;
            }
            return buf.toByteArray();
        }

        if (data.startsWith("", pos)) {
            // A command two characters long. Page mode only consumes it, while line mode ends a
            // partial line with getSpec and applies the same cap of 100.
            if (pageMode) {
                outCount[0] = ctrlLen + 2;
            } else {
                if (!flag2 || rawValue > 100) {
                    rawValue = 100;
                }
                ctrlLen += 2;
                if (!atLineStart) {
                    buf.write(commands.getSpec());
                }
                buf.write(commands.getAltLine(rawValue));
                durationMs += settings.toDots(4, 1);
                atLineStart = true;
                outCount[0] = ctrlLen;
            }
            return buf.toByteArray();
        }

        if (data.startsWith("", pos)) {
            // Applies in both modes: getXScale() is multiplied by 0, so getColumn always receives
            // 0, and getLine then gets the capped value.
            int percent = !flag2 || rawValue > 100 ? 100 : rawValue;
            ctrlLen += 2;
            buf.write(commands.getColumn(settings.getXScale() * 0));
            buf.write(commands.getLine(percent));
            atLineStart = true;
            outCount[0] = ctrlLen;
            return buf.toByteArray();
        }

        if (data.startsWith("", pos)) {
            ctrlLen++;
            // With a nonzero tile size, the tile command is written only in line mode and only
            // when typeFlags is neither 257 nor 258; every other case in that branch is only
            // consumed. In page mode a value of 21 skips this branch and looks up a stored image
            // instead.
            if (profile.tileSize != 0 && (!pageMode || rawValue != 21)) {
                if (pageMode || profile.typeFlags == 258 || profile.typeFlags == 257) {
                    outCount[0] = ctrlLen;
                } else {
                    if (!atLineStart) {
                        buf.write(commands.getSpec());
                    }
                    buf.write(commands.getTile(rawValue, profile.tileSize));
                    durationMs += settings.toDots(7, 1);
                    lineCharCount = 0;
                    atLineStart = true;
                    outCount[0] = ctrlLen;
                }
            } else if (rawValue <= 0 || rawValue > settings.maxKey && rawValue < 900) {
                outCount[0] = ctrlLen;
            } else {
                if (settings.entries.containsKey(Integer.valueOf(rawValue))) {
                    GraphicData image = (GraphicData) settings.entries.get(Integer.valueOf(rawValue));
                    buf.write(settings.source.getColumn(0));
                    if (pageMode) {
                        flushLine();
                        // flushLine always leaves fontUsage empty, so buildBitImage receives the
                        // height-based fallback offset.
                        byte[] bitImage = buildBitImage(image, fontUsage.size() == 0 ? toHeightDots(profile.heightValue) : 0);
                        buf.write(bitImage);
                        durationMs += settings.toDots(6, bitImage.length);
                        // After the image, a zeroed position chunk follows, and yCursor grows by
                        // the image height plus 1.
                        buf.write(new byte[]{0x1B, 0x24, 0x00, 0x00, 0x1B, 0x5C, 0x00, 0x00});
                        this.yCursor = this.yCursor + image.height + 1;
                        int imageWidth = image.width * settings.getYScale();
                        if (this.maxPageX < imageWidth) {
                            this.maxPageX = imageWidth + 1;
                        }
                    } else {
                        if (!atLineStart) {
                            buf.write(commands.getSpec());
                        }
                        // Line mode hands the image to the profile's own encoder instead of
                        // buildBitImage.
                        byte[] imageBytes = profile.encodeImage(image, true);
                        buf.write(imageBytes);
                        durationMs += settings.toDots(6, imageBytes.length);
                    }
                    buf.write(settings.source.getColumn(0));
                }
                lineCharCount = 0;
                atLineStart = true;
                outCount[0] = ctrlLen;
            }
            return buf.toByteArray();
        }

        if (data.startsWith("", pos)) {
            ctrlLen += 2;
            if (!flag2) {
                rawValue = 1;
            }
            // Values above 10000 are cut to 9999; 10000 itself passes unchanged.
            if (rawValue > 10000) {
                rawValue = 9999;
            }
            if (!pageMode) {
                buf.write(commands.getPage(rawValue));
            } else {
                // In page mode the closing feed of flushLine adds one, so a value of 3 writes
                // getPage(2) into the page and then closes the line, and a value of 1 only closes
                // it.
                int pageCount = rawValue - 1;
                if (pageCount > 0) {
                    currentPage.write(commands.getPage(pageCount));
                }
                flushLine();
            }
            lineCharCount = 0;
            atLineStart = true;
            outCount[0] = ctrlLen;
            return buf.toByteArray();
        }

        if (data.startsWith("", pos)) {
            ctrlLen += 2;
            if (!flag2) {
                rawValue = 1;
            }
            // The dot count is split into 255-dot steps: 600 dots gives getColumn(255) twice and
            // then getColumn(90).
            int feedDots = toWidthDots(rawValue > 10000 ? 9999 : rawValue) * settings.getXScale();
            int fullSteps = feedDots / 255;
            for (int i = 0; i < fullSteps; i++) {
                buf.write(commands.getColumn(255));
            }
            buf.write(commands.getColumn(feedDots - fullSteps * 255));
            lineCharCount = 0;
            atLineStart = true;
            outCount[0] = ctrlLen;
            return buf.toByteArray();
        }

        if (data.startsWith("", pos)) {
            ctrlLen += 2;
            buf.write((byte[]) null);
            lineCharCount = 0;
            atLineStart = true;
            outCount[0] = ctrlLen;
            return buf.toByteArray();
        }

        if (data.startsWith("", pos)) {
            // The value, 1 by default and at most 999, is the number of characters copied
            // unchanged; it is cut to what remains. With a text length of 20 and pos 15, a value
            // of 10 copies 4 characters.
            if (!flag2) {
                rawValue = 1;
            } else if (rawValue > 999) {
                rawValue = 999;
            }
            if (data.length() <= pos + rawValue) {
                rawValue = (data.length() - 1) - pos;
            }
            ctrlLen += rawValue + 1;
            if (rawValue > 0) {
                // getBytes() with no argument uses the platform default charset, not charsetName.
                byte[] raw = data.substring(pos + 1, pos + 1 + rawValue).getBytes();
                buf.write(raw);
            }
            outCount[0] = ctrlLen;
            return buf.toByteArray();
        }

        if (data.startsWith("", pos)) {
            // inBarcode stays true while the symbol is built and is cleared on both the success
            // path and the failure path.
            inBarcode = true;
            if (!flag2) {
                rawValue = 1;
            } else if (rawValue > 999) {
                rawValue = 999;
            }
            ByteSink barcode = new ByteSink();
            try {
                if (!profile.barcodeSupported) {
                    throw new PrinterException(106, "Barcode is not supported.");
                }
                BarcodeData bcData = new BarcodeData(deviceName, printerModel, settings);
                // The barcode definition is the rawValue characters after the command, parsed by
                // BarcodeData.
                bcData.parse(data.substring(pos + 1, pos + rawValue + 1));
                // The catch below clears inBarcode and rewraps both refusals and any other failure
                // as PrinterException 106.
                if (bcData.symbolCode == 201) {
                    throw new PrinterException(106, "PDF417 is not supported.");
                }
                if (!atLineStart && !pageMode) {
                    buf.write(commands.getSpec());
                }
                if (!pageMode) {
                    // In line mode, margins of -1, -2 and -3 pick the same settings.source
                    // fragments that the closing alignment restore uses for alignMode 0, 1 and 2;
                    // a margin of 0 or more goes through getOffset.
                    if (bcData.margin == -1) {
                        barcode.write(settings.source.getSize());
                    } else if (bcData.margin == -2) {
                        barcode.write(settings.source.getChecksum());
                    } else if (bcData.margin == -3) {
                        barcode.write(settings.source.getCount());
                    } else if (bcData.margin >= 0) {
                        barcode.write(settings.source.getOffset(bcData.margin));
                    }
                }
                int fontHeight = (PrinterProfile.fontWidths(profile.fontSizeIndex))[fontIndex];
                if (bcData.symbolCode != 204) {
                    if (pageMode) {
                        // bcData.moduleWidth is handled as the symbol's height in dots: the
                        // page-mode pre-feed is its excess over fontHeight, and yCursor later
                        // grows by it plus 1.
                        int bcWidth = bcData.moduleWidth - fontHeight;
                        if (bcWidth > 0) {
                            barcode.write(new byte[]{0x1B, 0x4A, (byte) bcWidth});
                        }
                    }
                    if (pageMode && (bcData.securityLevel % 48) == 1) {
                        barcode.write(new byte[]{});
                    }
                }
                BitImageEncoder bpd = new BitImageEncoder(printerIo, bitImageMode);

                if (bcData.symbolCode == 204) {
                    byte[] payloadBytes = bcData.payload.getBytes(charsetName);
                    bpd.setPayload(bcData.payload.getBytes(charsetName), payloadBytes.length, bcData.rows);
                    if (pageMode) {
                        barcode.write(29);
                        barcode.write('\\');
                        // Moves up before the symbol: with fontHeight 24 the move is -13, sent as
                        // low byte 243 and high byte 255, the 16-bit two's complement.
                        int indHeight = fontHeight - 3;
                        char indDot = (char) (indHeight - 8);
                        indDot = (char) (-indDot);
                        barcode.write(indDot % 256);
                        barcode.write(indDot / 256);
                    }
                    barcode.write(BitImageEncoder.encodeQr(bcData.payload.getBytes(charsetName),
                            bcData.payload.getBytes(charsetName).length, bcData.rows, profile.qrOption));
                    if (pageMode) {
                        // Feeds past the symbol in chunks of at most 255 dots: with fontHeight 24
                        // and 300 quiet rows, 323 dots are sent as 255 and then 68.
                        int iHeightDot = fontHeight - 3 + bpd.getQuietRows() + 2;
                        int len = 255;
                        do {
                            int tmp;
                            if (len < iHeightDot) {
                                tmp = len;
                            } else {
                                tmp = iHeightDot;
                            }
                            barcode.write(27);
                            barcode.write('J');
                            barcode.write(tmp);
                            iHeightDot -= tmp;
                        } while (iHeightDot != 0);
                    }
                } else {
                    byte[] yaBarcode = bpd.encodeSymbol(bcData.payload, bcData.symbolCode, bcData.moduleWidth, bcData.rows,
                                    bcData.securityLevel, fontIndex);

                    // Only a positive margin gives an absolute position, and only in layout pass
                    // 1.
                    if (layoutPass == 1) {
                        int indDots = 0;
                        if ((bcData.margin != -2) && (bcData.margin != -3) && (bcData.margin > 0)) {
                            indDots = toHeightDots(bcData.margin);
                        }
                        if (indDots != 0) {
                            int xl = indDots % 256;
                            int xh = indDots / 256;
                            barcode.write(new byte[]{0x1B, 0x24, 0x00, 0x00, 0x1B, 0x5C, (byte) xl, (byte) xh});
                        }
                    }
                    barcode.write(yaBarcode);
                    // In page mode the symbol closes its own line, so text that follows starts on
                    // a new page buffer.
                    if (pageMode) {
                        barcode.write(new byte[]{0x1B, 0x4A, (byte) fontHeight});
                        this.yCursor = this.yCursor + bcData.moduleWidth + 1;
                        if (this.maxPageX < bpd.getRowCount()) {
                            this.maxPageX = bpd.getRowCount() + 1;
                        }
                        flushLine();
                    }
                    if (pageMode && (bcData.securityLevel % 48) == 2) {
                        barcode.write(new byte[]{});
                    }
                    // The alignment fragment is restored according to alignMode, and getOffset(0)
                    // follows for every symbol type.
                    if (this.alignMode == 0) {
                        barcode.write(settings.source.getSize());
                    } else if (this.alignMode == 1) {
                        barcode.write(settings.source.getChecksum());
                    } else if (this.alignMode == 2) {
                        barcode.write(settings.source.getCount());
                    }
                }
                barcode.write(settings.source.getOffset(0));
            } catch (Exception e2) {
                inBarcode = false;
                throw new PrinterException(106, e2.getMessage());
            }
            buf.write(barcode.toByteArray());
            durationMs += settings.toDots(5, 1);
            ctrlLen += rawValue + 1;
            inBarcode = false;
            atLineStart = true;
            outCount[0] = ctrlLen;
            return buf.toByteArray();
        }

        if (data.startsWith("", pos)) {
            // The font command needs digits; without them only one character is consumed.
            if (!flag2) {
                outCount[0] = 1;
                return buf.toByteArray();
            }
            // 0 and 1 select font 0, 2 keeps selection at its initial 1, 3 selects 2, and any
            // other value fails with PrinterException 106.
            if (rawValue == 0 || rawValue == 1) {
                selection = 0;
            } else if (rawValue != 2) {
                if (rawValue != 3) {
                    throw new PrinterException(106, "The input value is wrong.");
                }
                selection = 2;
            }
            fontIndex = selection;
            ctrlLen += 2;
            buf.write(commands.getRow(selection));
            profile.selectFont(selection);
            outCount[0] = ctrlLen;
            return buf.toByteArray();
        }

        if (data.startsWith("", pos)) {
            ctrlLen += 2;
            // The segment defaults to 1 when no digits are given.
            int segment = !flag2 ? 1 : rawValue;
            buf.write(commands.getSegment(segment));
            outCount[0] = ctrlLen;
            return buf.toByteArray();
        }

        if (data.startsWith("", pos)) {
            // No value, or the value 2, gives the palette fragment; any other value gives the raw
            // fragment.
            ctrlLen += 2;
            if (!flag2) {
                buf.write(commands.getPalette());
            } else if (rawValue != 2) {
                buf.write(commands.getRaw());
            } else {
                buf.write(commands.getPalette());
            }
            outCount[0] = ctrlLen;
            return buf.toByteArray();
        }

        if (data.startsWith("", pos)) {
            // Consumed with no output.
            ctrlLen += 2;
            outCount[0] = ctrlLen;
            return buf.toByteArray();
        }

        if (data.startsWith("", pos)) {
            ctrlLen++;
            int fuHeight;
            // 1 resets both scales. 2 doubles the width and sends getRegion(2, 1), 3 doubles the
            // height and sends getRegion(1, 2), and 4 doubles both and sends getRegion(2, 2).
            if (rawValue == 1) {
                this.widthScale = 1;
                this.heightScale = 1;
                fuHeight = 1;
            } else if (rawValue == 2) {
                this.widthScale = 2;
                this.heightScale = 1;
                selection = 2;
                fuHeight = 1;
            } else if (rawValue == 3) {
                this.heightScale = 2;
                this.widthScale = 1;
                fuHeight = 2;
            } else if (rawValue == 4) {
                this.widthScale = 2;
                this.heightScale = 2;
                selection = 2;
                fuHeight = 2;
            } else {
                // Any other value, including a missing one, consumes only one character.
                outCount[0] = 1;
                return buf.toByteArray();
            }
            buf.write(commands.getRegion(selection, fuHeight));
            outCount[0] = ctrlLen;
            return buf.toByteArray();
        }

        if (data.startsWith("", pos)) {
            // Sets both the width style that is sent and widthScale, so character widths in
            // encodeText grow by the same factor; the current height style is resent unchanged,
            // and the default is 1.
            ctrlLen += 2;
            if (!flag2) {
                rawValue = 1;
            }
            buf.write(commands.getSubRegion(rawValue, heightStyle));
            widthStyle = rawValue;
            widthScale = rawValue;
        } else if (data.startsWith("", pos)) {
            // The height counterpart: it sets heightScale, which flushLine reads through fontUsage
            // for the line's feed and height.
            ctrlLen += 2;
            if (!flag2) {
                rawValue = 1;
            }
            buf.write(commands.getSubRegion(widthStyle, rawValue));
            heightStyle = rawValue;
            heightScale = rawValue;
        } else if (data.startsWith("", pos)) {
            ctrlLen += 2;
        }
        // When no numeric command matches, only the digits, plus one, are consumed.
        outCount[0] = ctrlLen;
        return buf.toByteArray();
    }

    public final boolean isAtLineStart() {
        // True after a break or a block command with no characters written since.
        return this.atLineStart;
    }

    public final long getDuration() {
        // Total from every call since construction.
        return this.durationMs;
    }
}
