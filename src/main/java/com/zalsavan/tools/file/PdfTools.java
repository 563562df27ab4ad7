/*
 * Reads, merges and renders PDF files with PDFBox, and resolves every input and output path
 * through FileGuard against the allowed extensions before it is opened. The text, page-range and
 * metadata tools load the document, read from it and close it within one try block. Image
 * rendering buffers each page in memory so its exact byte count can be checked before writing. It
 * also limits page count and pixel totals up front, and it serializes work through two static
 * single-permit semaphores shared by all instances. If PDFBox cannot load the file, rendering is
 * handed to the DoclingProvider, which has its own byte, page and pixel limits.
 */
package com.zalsavan.tools.file;

import com.zalsavan.annotations.Tool;
import com.zalsavan.annotations.ToolParam;
import com.zalsavan.tools.document.docling.DoclingProvider;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * PDF I/O tool. Backed by Apache PDFBox.
 *
 * <p>All file paths are checked through {@link FileGuard} before use; write
 * operations are checked against the number of bytes to be written.
 *
 * <p>Page numbers are 1-indexed everywhere in the public API to match the
 * numbering users see in PDF viewers, even though PDFBox itself uses 0-indexed
 * pages internally.
 */
public class PdfTools {

    public static final Set<String> DEFAULT_EXTENSIONS = Set.of("pdf");
    /**
     * Caps one Docling-rendered page at 10 MiB of PNG bytes; renderWithDocling fails the whole
     * call if any page exceeds it.
     */
    private static final long MAX_DOCLING_PAGE_BYTES = 10L * 1024L * 1024L;
    /**
     * Caps the sum of all Docling page bytes at 64 MiB, checked cumulatively as each page is
     * processed, so pages written before the limit is hit remain on disk.
     */
    private static final long MAX_DOCLING_TOTAL_BYTES = 64L * 1024L * 1024L;
    /**
     * Per-page pixel ceiling, used both for Docling images being converted to JPEG and for each
     * PDFBox page at 150 DPI.
     */
    private static final long MAX_DOCLING_IMAGE_PIXELS = 8_000_000L;
    /**
     * Whole-document pixel ceiling for PDFBox rendering; at 150 DPI a 612x792-point letter page is
     * 1275x1650 = 2,103,750 pixels, so 30 such pages fit and a 31st exceeds it.
     */
    private static final long MAX_PDF_TOTAL_PIXELS = 64_000_000L;
    /**
     * Page-count ceiling shared by the Docling path and by validatePdfRenderBudget.
     */
    private static final int MAX_DOCLING_PAGES = 512;
    /**
     * Static, fair and single-permit: across all instances only one Docling PNG is decoded and
     * re-encoded as JPEG at a time, and waiters are served in arrival order.
     */
    private static final java.util.concurrent.Semaphore DOCLING_IMAGE_DECODES =
        new java.util.concurrent.Semaphore(1, true);
    /**
     * Same arrangement for PDFBox rendering: one document renders at a time JVM-wide, and the
     * permit is held for the whole page loop.
     */
    private static final java.util.concurrent.Semaphore PDF_IMAGE_RENDERS =
        new java.util.concurrent.Semaphore(1, true);

    private final FileGuardConfig guardConfig;
    private final DoclingProvider doclingProvider;

    public PdfTools() {
        this(FileGuardConfig.defaults(), DoclingProvider.noOp());
    }

    public PdfTools(FileGuardConfig guardConfig) {
        this(guardConfig, DoclingProvider.noOp());
    }

    public PdfTools(FileGuardConfig guardConfig, DoclingProvider doclingProvider) {
        this.guardConfig = Objects.requireNonNull(guardConfig, "guardConfig must not be null");
        this.doclingProvider = Objects.requireNonNull(doclingProvider, "doclingProvider must not be null");
    }

    /**
     * Returns the text of every page in one string as produced by PDFTextStripper with its default
     * settings; the document is closed when the try block exits.
     */
    @Tool(name = "pdf_extract_text",
          description = "Extract all text content from a PDF file as a single string. "
                      + "Use this for full-document analysis, summarization, or feeding into a RAG pipeline. "
                      + "For specific page ranges, use pdf_extract_pages instead.",
          keywords = {"pdf", "extract", "text", "read", "content"},
          idempotent = true)
    public String pdfExtractText(
        @ToolParam(description = "Absolute file path to a .pdf file") String path) throws IOException {
        Path pdfPath = FileGuard.checkRead(path, guardConfig, DEFAULT_EXTENSIONS);
        try (PDDocument doc = Loader.loadPDF(pdfPath.toFile())) {
            PDFTextStripper stripper = new PDFTextStripper();
            return stripper.getText(doc);
        }
    }

    /**
     * Builds the page set first with parsePageRange against the real page count, then extracts
     * each page on its own by setting start and end to the same number. Pages are emitted in the
     * order first listed and a duplicate appears once, so "3,1" on a 5-page file gives page 3,
     * then a marker naming page 1, then page 1.
     */
    @Tool(name = "pdf_extract_pages",
          description = "Extract text from a specific page range of a PDF. "
                      + "The range syntax mirrors print-range conventions: \"1-5\" (range), \"3\" (single page), "
                      + "\"1,3,5-7\" (comma-separated mix). Page numbers are 1-indexed. "
                      + "Returns the concatenated text of the requested pages with page-break markers between sections.",
          keywords = {"pdf", "extract", "pages", "range"},
          idempotent = true)
    public String pdfExtractPages(
        @ToolParam(description = "Absolute file path to a .pdf file") String path,
        @ToolParam(description = "1-indexed page range, e.g. \"1-5\", \"3\", \"1,3,5-7\"") String pages)
        throws IOException {
        Path pdfPath = FileGuard.checkRead(path, guardConfig, DEFAULT_EXTENSIONS);

        try (PDDocument doc = Loader.loadPDF(pdfPath.toFile())) {
            int total = doc.getNumberOfPages();
            Set<Integer> requested = parsePageRange(pages, total);
            PDFTextStripper stripper = new PDFTextStripper();
            StringBuilder out = new StringBuilder();
            boolean first = true;
            for (int p : requested) {
                // Single numbers from parsePageRange are not clamped, so this drops 0, negatives
                // and numbers past the last page.
                if (p < 1 || p > total) continue;
                // The marker goes before every page except the first one written, so it separates
                // sections without leading the output.
                if (!first) out.append("\n\n--- page ").append(p).append(" ---\n\n");
                stripper.setStartPage(p);
                stripper.setEndPage(p);
                out.append(stripper.getText(doc));
                first = false;
            }
            // first still being true means no page was written, for example "9" on a 5-page
            // document or a string holding only malformed tokens.
            return first
                ? "No pages in range " + pages + " (document has " + total + " pages)"
                : out.toString();
        }
    }

    /**
     * Lists file name, size on disk and page count unconditionally, then each info field only when
     * it is non-null and not blank; dates are printed through Date.toString of the Calendar value.
     */
    @Tool(name = "pdf_metadata",
          description = "Read the document metadata of a PDF: title, author, subject, keywords, "
                      + "creator, producer, creation/modification dates, and page count. "
                      + "Returns a multi-line key:value summary.",
          keywords = {"pdf", "metadata", "info", "properties"},
          idempotent = true)
    public String pdfMetadata(
        @ToolParam(description = "Absolute file path to a .pdf file") String path) throws IOException {
        Path pdfPath = FileGuard.checkRead(path, guardConfig, DEFAULT_EXTENSIONS);
        try (PDDocument doc = Loader.loadPDF(pdfPath.toFile())) {
            PDDocumentInformation info = doc.getDocumentInformation();
            StringBuilder sb = new StringBuilder();
            sb.append("File: ").append(pdfPath.getFileName()).append('\n');
            sb.append("Size: ").append(Files.size(pdfPath)).append(" bytes\n");
            sb.append("Pages: ").append(doc.getNumberOfPages()).append('\n');
            appendIf(sb, "Title", info.getTitle());
            appendIf(sb, "Author", info.getAuthor());
            appendIf(sb, "Subject", info.getSubject());
            appendIf(sb, "Keywords", info.getKeywords());
            appendIf(sb, "Creator", info.getCreator());
            appendIf(sb, "Producer", info.getProducer());
            if (info.getCreationDate() != null) {
                sb.append("Created: ").append(info.getCreationDate().getTime()).append('\n');
            }
            if (info.getModificationDate() != null) {
                sb.append("Modified: ").append(info.getModificationDate().getTime()).append('\n');
            }
            return sb.toString();
        }
    }

    /**
     * Checks every input before anything is written, and passes the summed input sizes to
     * checkWrite as the expected output size. The result message counts the given paths, so a
     * repeated path is counted each time.
     */
    @Tool(name = "pdf_merge",
          description = "Combine multiple PDF files into a single output PDF. "
                      + "Files are concatenated in the given order. "
                      + "The output directory is created if missing. "
                      + "Returns a one-line success message including the output path and file count.",
          keywords = {"pdf", "merge", "combine", "concatenate"})
    public String pdfMerge(
        @ToolParam(description = "Ordered list of absolute paths to .pdf files to merge") List<String> inputPaths,
        @ToolParam(description = "Absolute path of the merged output .pdf file") String outputPath) throws IOException {
        if (inputPaths == null || inputPaths.isEmpty()) {
            throw new IllegalArgumentException("inputPaths must contain at least one PDF");
        }
        List<Path> resolvedInputs = new ArrayList<>();
        long totalBytes = 0;
        for (String p : inputPaths) {
            Path resolved = FileGuard.checkRead(p, guardConfig, DEFAULT_EXTENSIONS);
            resolvedInputs.add(resolved);
            totalBytes += Files.size(resolved);
        }
        Path out = FileGuard.checkWrite(outputPath, totalBytes, guardConfig, DEFAULT_EXTENSIONS);
        // getParent is null for a bare file name, and directory creation is then skipped.
        if (out.getParent() != null && !Files.exists(out.getParent())) {
            Files.createDirectories(out.getParent());
        }

        PDFMergerUtility merger = new PDFMergerUtility();
        for (Path resolved : resolvedInputs) {
            merger.addSource(resolved.toFile());
        }
        merger.setDestinationFileName(out.toString());
        // A memory-only stream cache means the merge buffers in memory rather than in temporary
        // scratch files.
        merger.mergeDocuments(IOUtils.createMemoryOnlyStreamCache());

        return "Merged " + inputPaths.size() + " files into " + out;
    }

    /**
     * Validates the format, admits the name of the first output with a zero byte count to fix the
     * output directory, and creates that directory before loading the PDF. A PDFBox load failure
     * is handed to renderWithDocling. Otherwise the page budget is checked, the render permit
     * taken, and each page is rendered at 150 DPI, encoded into memory, checked with its real size
     * and written without following links.
     */
    @Tool(name = "pdf_to_image",
          description = "Render each page of a PDF as a separate image file (PNG by default; \"jpg\" or \"jpeg\" also accepted) "
                      + "into the output directory. Files are named <basename>_page_<NNN>.<ext>. "
                      + "Returns the list of image paths, one per line.",
          keywords = {"pdf", "image", "render", "convert", "png", "jpeg"})
    public String pdfToImage(
        @ToolParam(description = "Absolute path to a .pdf file") String path,
        @ToolParam(description = "Output directory for the rendered page images") String outputDir,
        @ToolParam(description = "Image format: \"png\" (default), \"jpg\", or \"jpeg\"",
                   required = false, defaultValue = "png") String format) throws IOException {
        Path pdfPath = FileGuard.checkRead(path, guardConfig, DEFAULT_EXTENSIONS);
        // The format is case-insensitive, and blank or null means png; "JPEG" becomes "jpeg" and
        // then the extension "jpg".
        String fmt = (format == null || format.isBlank()) ? "png" : format.toLowerCase(Locale.ROOT);
        if (!fmt.equals("png") && !fmt.equals("jpg") && !fmt.equals("jpeg")) {
            throw new IllegalArgumentException("Unsupported image format '" + format + "' — use png, jpg, or jpeg");
        }
        String ext = fmt.equals("jpeg") ? "jpg" : fmt;
        Set<String> imageExtensions = Set.of("png", "jpg", "jpeg");

        String basename = stripExtension(pdfPath.getFileName().toString());
        // Builds the name of page 1, e.g. report.pdf with jpeg gives report_page_001.jpg, to learn
        // which directory FileGuard admits.
        Path firstOutput = Path.of(outputDir).resolve(String.format("%s_page_%03d.%s", basename, 1, ext));
        Path admittedFirstOutput = FileGuard.checkWrite(firstOutput.toString(), 0, guardConfig, imageExtensions);
        // The directory comes from the admitted path rather than from outputDir, so later page
        // files resolve against what checkWrite returned.
        Path outDir = admittedFirstOutput.getParent();
        Files.createDirectories(outDir);

        List<String> outputs = new ArrayList<>();
        PDDocument doc;
        try {
            doc = Loader.loadPDF(pdfPath.toFile());
        } catch (IOException pdfBoxFailure) {
            return renderWithDocling(pdfPath, outDir, basename, fmt, ext,
                imageExtensions, pdfBoxFailure);
        }
        try (doc) {
            int total = doc.getNumberOfPages();
            // Runs before the permit is taken, so an oversized document is rejected without
            // waiting in the render queue.
            validatePdfRenderBudget(doc, total);
            acquirePdfRender();
            try {
                PDFRenderer renderer = new PDFRenderer(doc);
                for (int i = 0; i < total; i++) {
                    // PNG keeps an alpha channel, while JPEG is rendered as plain RGB because JPEG
                    // has no alpha.
                    BufferedImage img = renderer.renderImageWithDPI(i, 150,
                        fmt.equals("png") ? ImageType.ARGB : ImageType.RGB);
                    Path outFile = outDir.resolve(String.format("%s_page_%03d.%s", basename, i + 1, ext));
                    // Encoding into a buffer first gives the exact byte count that checkWrite
                    // needs for this file.
                    java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
                    ImageIO.write(img, ext, buffer);
                    byte[] imageBytes = buffer.toByteArray();
                    Path verified = FileGuard.checkWrite(
                        outFile.toString(), imageBytes.length, guardConfig, imageExtensions);
                    writeNoFollow(verified, imageBytes);
                    outputs.add(verified.toString());
                }
            } finally {
                // Released in finally so an exception on any page still frees the single permit
                // for other callers.
                PDF_IMAGE_RENDERS.release();
            }
        }
        return String.join("\n", outputs);
    }

    /**
     * Every case that gives up without producing output rethrows the PDFBox exception, with the
     * Docling error attached as suppressed where there is one, so the caller sees why PDFBox
     * failed. PNG bytes from the provider are written as they are; for jpg or jpeg each page is
     * size-checked, decoded under the decode permit, flattened onto white and re-encoded. File
     * numbers come from each page's own pageNumber, not from its list position.
     */
    private String renderWithDocling(Path pdfPath, Path outDir, String basename,
                                     String format, String extension, Set<String> imageExtensions,
                                     IOException pdfBoxFailure) throws IOException {
        if (!doclingProvider.available()) {
            throw pdfBoxFailure;
        }
        List<DoclingProvider.RenderedPage> pages;
        try {
            pages = doclingProvider.renderPages(pdfPath);
        } catch (IOException doclingFailure) {
            pdfBoxFailure.addSuppressed(doclingFailure);
            throw pdfBoxFailure;
        }
        if (pages.isEmpty()) {
            throw pdfBoxFailure;
        }
        // Checked before any page is decoded or written.
        if (pages.size() > MAX_DOCLING_PAGES) {
            throw new IOException("Docling returned too many rendered pages");
        }
        List<String> outputs = new ArrayList<>();
        long totalPageBytes = 0L;
        for (DoclingProvider.RenderedPage page : pages) {
            byte[] bytes = page.pngBytes();
            // Running total across pages; with at most 10 MiB per page, the 64 MiB total trips on
            // the seventh maximal page at the latest.
            totalPageBytes = Math.addExact(totalPageBytes, bytes.length);
            if (bytes.length > MAX_DOCLING_PAGE_BYTES || totalPageBytes > MAX_DOCLING_TOTAL_BYTES) {
                throw new IOException("Docling rendered-page output exceeded the byte limit");
            }
            if (!format.equals("png")) {
                acquireImageDecode();
                try {
                    // Checks the dimensions first so an image above MAX_DOCLING_IMAGE_PIXELS fails
                    // before ImageIO.read allocates the full image.
                    validateImageDimensions(bytes);
                    BufferedImage image = ImageIO.read(new java.io.ByteArrayInputStream(bytes));
                    // ImageIO.read returns null when no registered reader accepts the bytes.
                    if (image == null) {
                        IOException failure = new IOException("Docling returned an invalid PNG page image");
                        pdfBoxFailure.addSuppressed(failure);
                        throw pdfBoxFailure;
                    }
                    image = flattenForJpeg(image);
                    java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
                    if (!ImageIO.write(image, "jpg", buffer)) {
                        throw new IOException("No JPEG ImageIO writer is available");
                    }
                    bytes = buffer.toByteArray();
                } finally {
                    DOCLING_IMAGE_DECODES.release();
                }
            }
            Path output = outDir.resolve(String.format("%s_page_%03d.%s",
                basename, page.pageNumber(), extension));
            Path verified = FileGuard.checkWrite(output.toString(), bytes.length, guardConfig, imageExtensions);
            writeNoFollow(verified, bytes);
            outputs.add(verified.toString());
        }
        return String.join("\n", outputs);
    }

    /**
     * Waits up to 30 seconds for the one decode permit; on interrupt it restores the thread's
     * interrupt flag before converting to IOException, so callers further up can still see it.
     */
    private static void acquireImageDecode() throws IOException {
        try {
            if (!DOCLING_IMAGE_DECODES.tryAcquire(30, java.util.concurrent.TimeUnit.SECONDS)) {
                throw new IOException("Docling page-image decode admission timed out");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting for Docling image decode admission", e);
        }
    }

    /**
     * Same 30-second admission wait and interrupt handling for the PDFBox render permit; the
     * caller releases it.
     */
    private static void acquirePdfRender() throws IOException {
        try {
            if (!PDF_IMAGE_RENDERS.tryAcquire(30, java.util.concurrent.TimeUnit.SECONDS)) {
                throw new IOException("PDF image rendering admission timed out");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting for PDF image rendering admission", e);
        }
    }

    /**
     * Estimates pixels from each page's crop box at 150 DPI, since PDF units are 1/72 inch: a
     * 612-point width gives ceil(612*150/72) = 1275 pixels. It rejects non-finite or non-positive
     * sizes, any single page above 8,000,000 pixels and a running sum above 64,000,000.
     * multiplyExact and addExact turn overflow into the same limit error.
     */
    private static void validatePdfRenderBudget(PDDocument document, int pages) throws IOException {
        if (pages > MAX_DOCLING_PAGES) {
            throw new IOException("PDF contains too many pages to render");
        }
        long totalPixels = 0;
        for (int index = 0; index < pages; index++) {
            float widthPoints = document.getPage(index).getCropBox().getWidth();
            float heightPoints = document.getPage(index).getCropBox().getHeight();
            if (!Float.isFinite(widthPoints) || !Float.isFinite(heightPoints)
                    || widthPoints <= 0 || heightPoints <= 0) {
                throw new IOException("PDF page has invalid render dimensions");
            }
            long widthPixels = (long) Math.ceil(widthPoints * 150d / 72d);
            long heightPixels = (long) Math.ceil(heightPoints * 150d / 72d);
            try {
                long pagePixels = Math.multiplyExact(widthPixels, heightPixels);
                totalPixels = Math.addExact(totalPixels, pagePixels);
                if (pagePixels > MAX_DOCLING_IMAGE_PIXELS
                        || totalPixels > MAX_PDF_TOTAL_PIXELS) {
                    throw new IOException("PDF page rendering exceeds the pixel limit");
                }
            } catch (ArithmeticException e) {
                throw new IOException("PDF page rendering exceeds the pixel limit", e);
            }
        }
    }

    /**
     * Returns the image unchanged when it has no alpha; otherwise it paints the image over a white
     * RGB canvas so transparent areas come out white in the JPEG.
     */
    private static BufferedImage flattenForJpeg(BufferedImage source) {
        if (!source.getColorModel().hasAlpha()) return source;
        BufferedImage rgb = new BufferedImage(
            source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D graphics = rgb.createGraphics();
        try {
            graphics.setColor(java.awt.Color.WHITE);
            graphics.fillRect(0, 0, rgb.getWidth(), rgb.getHeight());
            graphics.drawImage(source, 0, 0, null);
        } finally {
            graphics.dispose();
        }
        return rgb;
    }

    /**
     * Takes the first ImageIO reader for the bytes and asks it for the first image's width and
     * height, then checks their product with multiplyExact against MAX_DOCLING_IMAGE_PIXELS. The
     * reader is disposed and the stream closed in every case.
     */
    private static void validateImageDimensions(byte[] bytes) throws IOException {
        try (javax.imageio.stream.ImageInputStream input = ImageIO.createImageInputStream(
                new java.io.ByteArrayInputStream(bytes))) {
            if (input == null) {
                throw new IOException("Docling returned an invalid PNG page image");
            }
            java.util.Iterator<javax.imageio.ImageReader> readers = ImageIO.getImageReaders(input);
            if (!readers.hasNext()) {
                throw new IOException("Docling returned an invalid PNG page image");
            }
            javax.imageio.ImageReader reader = readers.next();
            try {
                // seekForwardOnly and ignoreMetadata are both true, since only the first image's
                // size is needed.
                reader.setInput(input, true, true);
                long pixels = Math.multiplyExact(
                    (long) reader.getWidth(0), (long) reader.getHeight(0));
                if (pixels > MAX_DOCLING_IMAGE_PIXELS) {
                    throw new IOException("Docling page image exceeds the pixel limit");
                }
            } catch (ArithmeticException e) {
                throw new IOException("Docling page image exceeds the pixel limit", e);
            } finally {
                reader.dispose();
            }
        }
    }

    /**
     * Opens with NOFOLLOW_LINKS, so opening fails if the target is a symbolic link rather than
     * writing through it; otherwise a regular file is created or truncated.
     */
    private static void writeNoFollow(Path target, byte[] bytes) throws IOException {
        try (SeekableByteChannel channel = Files.newByteChannel(target,
                Set.of(StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE,
                    LinkOption.NOFOLLOW_LINKS))) {
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            // A channel write may take only part of the buffer, so this loops until every byte is
            // written.
            while (buffer.hasRemaining()) {
                channel.write(buffer);
            }
        }
    }

    // ─── Helpers ──────────────────────────────────────────────────────────

    /** Parses a 1-indexed page range string into a set of page numbers. */
    private Set<Integer> parsePageRange(String range) {
        return parsePageRange(range, Integer.MAX_VALUE);
    }

    /** Parses a 1-indexed page range string, expanding ranges only within 1..maxPage. */
    private Set<Integer> parsePageRange(String range, int maxPage) {
        Set<Integer> out = new java.util.LinkedHashSet<>();
        for (String token : range.split(",")) {
            token = token.trim();
            if (token.isEmpty()) continue;
            int dash = token.indexOf('-');
            try {
                if (dash < 0) {
                    out.add(Integer.parseInt(token));
                } else {
                    int from = Integer.parseInt(token.substring(0, dash).trim());
                    int to   = Integer.parseInt(token.substring(dash + 1).trim());
                    if (from > to) { int tmp = from; from = to; to = tmp; }
                    from = Math.max(from, 1);
                    to = Math.min(to, maxPage);
                    // The counter is long so that a range ending at Integer.MAX_VALUE, as in the
                    // one-argument form, stops instead of overflowing to a negative value and
                    // looping forever.
                    for (long p = from; p <= to; p++) out.add((int) p);
                }
            } catch (NumberFormatException ignored) {
                // Skip malformed tokens; valid ones still apply.
            }
        }
        return out;
    }

    private static void appendIf(StringBuilder sb, String label, String value) {
        if (value != null && !value.isBlank()) {
            sb.append(label).append(": ").append(value).append('\n');
        }
    }

    /**
     * Cuts at the last dot only, so "a.b.pdf" gives "a.b"; a name with no dot is returned whole.
     */
    private static String stripExtension(String filename) {
        int dot = filename.lastIndexOf('.');
        return dot < 0 ? filename : filename.substring(0, dot);
    }
}
