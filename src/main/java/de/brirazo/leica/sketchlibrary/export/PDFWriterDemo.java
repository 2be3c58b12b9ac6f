/*
 * Writes a two-page PDF for one sketch to the file path given in the constructor. Page one holds a
 * header image, the sketch name, optional address and creation metadata, the sketch bitmap and a
 * footer image. Page two repeats the header and name and adds a four-column table of line
 * measurements. Everything runs inside the constructor: it stores its inputs in fields, which
 * generatePDF and its helpers then read. If generation succeeds, the passed bitmap is recycled, so
 * the caller must not draw it afterwards.
 */
package de.brirazo.leica.sketchlibrary.export;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import de.brirazo.leica.sketchlibrary.R;
import de.brirazo.leica.sketchlibrary.database.Line;
import de.brirazo.leica.sketchlibrary.database.Meta;
import de.brirazo.leica.sketchlibrary.database.Sketch;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

public class PDFWriterDemo {

    private Context context;
    private ArrayList<Line> lines;
    private ArrayList<Meta> metas;
    private Sketch sketch;
    private Bitmap bmp;
    private String url;
    /**
     * Set inside generatePDF so that the constructor's error path can close it. It stays null if
     * opening the file itself fails, and in that case no file is deleted.
     */
    private FileOutputStream out;

    public PDFWriterDemo(Context context, String url, Sketch selectedSketch, ArrayList<Line> lines,
                         ArrayList<Meta> metas, Bitmap bmp) throws DocumentException, IOException {

        this.context = context;
        this.lines = lines;
        this.metas = metas;
        this.sketch = selectedSketch;
        this.bmp = bmp;
        this.url = url;

        // The file is written during construction. An error is printed and passed on to the
        // caller, once the partial file is closed and removed.
        try {
            generatePDF();
        } catch (DocumentException | IOException e) {
            e.printStackTrace();
            // document.close() did not run, so the file is closed here
            try {
                if (out != null) {
                    out.close();
                    new File(url).delete();
                }
            } catch (IOException closing) {
                closing.printStackTrace();
            }
            throw e;
        }
    }

    private String generatePDF() throws DocumentException, IOException {

        Document document = new Document();
        // The stream is stored in the field as it is opened, so any later step that throws still
        // leaves a stream the constructor can close.
        PdfWriter.getInstance(document, out = new FileOutputStream(url));

        document.open();

        Font titleFont = new Font(Font.HELVETICA, 25, Font.NORMAL);
        Font metaDataFont = new Font(Font.HELVETICA, 17, Font.NORMAL);

        // Both images are built once and added to both pages. Their absolute positions place them
        // at fixed page coordinates instead of in the text flow.
        Image header = getHeader(document);
        Image footer = getFooter(document);

        document.add(header);

        Paragraph sketchName = new Paragraph(sketch.name != null ? sketch.name : context.getString(R.string.main_sketch), titleFont);
        sketchName.setSpacingBefore(15.0f);
        document.add(sketchName);

        StringBuilder metaData = new StringBuilder();
        if (sketch.address != null) {
            metaData.append(sketch.address);
        }
        if (sketch.created != null) {
            // A line break is added only when an address was already appended. Address plus date
            // gives two lines; a date alone gives one line with no leading break.
            metaData.append(metaData.length() > 0 ? "\n" : "").append(sketch.created);
        }

        if (metaData.length() > 0) {
            Paragraph sketchMetaData = new Paragraph(metaData.toString(), metaDataFont);
            sketchMetaData.setSpacingAfter(10.0f);
            document.add(sketchMetaData);
        } else {
            // With no metadata paragraph, the title itself carries the 10pt gap before the image.
            // This spacing also applies when the same paragraph is reused on page two.
            sketchName.setSpacingAfter(10.0f);
        }

        Image content = getContent(document);
        content.setAlignment(Element.ALIGN_CENTER);
        document.add(content);
        document.add(footer);

        document.newPage();

        document.add(header);
        // The same Paragraph object as on page one, with whatever spacing it was given there.
        document.add(sketchName);
        PdfPTable table = getTable();
        document.add(table);
        document.add(footer);

        document.close();
        bmp.recycle();

        // The constructor does not use this return value.
        return "";
    }

    private PdfPTable getTable() throws DocumentException {

        // Four columns whose relative widths give 15, 15, 20 and 50 percent of a table that spans
        // 90 percent of the usable width. The header row is borderless.
        PdfPTable table = new PdfPTable(4);
        table.setWidthPercentage(90);
        table.setSpacingBefore(20f);
        float[] columnWidths = new float[]{0.15f, 0.15f, 0.2f, 0.5f};
        table.setWidths(columnWidths);

        PdfPCell cell = new PdfPCell(new Paragraph(context.getString(R.string.pdf_length)));
        cell.setBorderWidth(0);
        table.addCell(cell);

        cell = new PdfPCell(new Paragraph(context.getString(R.string.pdf_inclination)));
        cell.setBorderWidth(0);
        table.addCell(cell);

        cell = new PdfPCell(new Paragraph(context.getString(R.string.pdf_nam)));
        cell.setBorderWidth(0);
        table.addCell(cell);

        cell = new PdfPCell(new Paragraph(context.getString(R.string.pdf_description)));
        cell.setBorderWidth(0);
        table.addCell(cell);

        // Rows follow the order of lines. A line gets a row only if it has a meta entry whose
        // distance is not -1.0f. Each data row has a 1pt top border that separates it from the row
        // above.
        for (Line item : lines) {

            Meta meta = getMeta(item);

            if (meta != null && meta.distance != -1.0f) {

                cell = new PdfPCell(new Paragraph(meta.length));
                cell.setBorderWidth(0);
                cell.setBorderWidthTop(1.0f);
                table.addCell(cell);

                cell = new PdfPCell(new Paragraph(meta.gradient));
                cell.setBorderWidth(0);
                cell.setBorderWidthTop(1.0f);
                table.addCell(cell);

                cell = new PdfPCell(new Paragraph(meta.name));
                cell.setBorderWidth(0);
                cell.setBorderWidthTop(1.0f);
                table.addCell(cell);

                cell = new PdfPCell(new Paragraph(meta.description));
                cell.setBorderWidth(0);
                cell.setBorderWidthTop(1.0f);
                table.addCell(cell);
            }
        }
        return table;
    }

    private Image getContent(Document document) throws BadElementException, MalformedURLException, IOException {

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 90 has no effect.
        bmp.compress(Bitmap.CompressFormat.PNG, 90, stream);

        Image content = Image.getInstance(stream.toByteArray());
        content.setAlignment(Element.ALIGN_CENTER);
        // Scales while keeping the aspect ratio. On the default A4 page of 595 by 842 points, the
        // bitmap fits inside a 445 by 592 box.
        content.scaleToFit(document.getPageSize().getWidth() - 150f, document.getPageSize().getHeight() - 250f);

        return content;
    }

    private Image getFooter(Document document) throws BadElementException, MalformedURLException, IOException {

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        Bitmap bmpFooter = BitmapFactory.decodeResource(context.getResources(), R.drawable.geosystems);
        bmpFooter.compress(Bitmap.CompressFormat.PNG, 100, stream);

        Image footer = Image.getInstance(stream.toByteArray());
        footer.setAlignment(Image.RIGHT | Image.TEXTWRAP);
        footer.scalePercent(23f);
        // Placed 310 points from the right edge and 40 points above the bottom. On A4 that puts
        // its lower-left corner at x = 285.
        footer.setAbsolutePosition(document.getPageSize().getWidth() - 310.0f, 40f);

        return footer;
    }

    private Image getHeader(Document document) throws BadElementException, MalformedURLException, IOException {

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        Bitmap bmpHeader = BitmapFactory.decodeResource(context.getResources(), R.drawable.geosystems_header);
        bmpHeader.compress(Bitmap.CompressFormat.PNG, 100, stream);

        Image header = Image.getInstance(stream.toByteArray());
        // Fits within a box 40 points wider than the page and 17 points tall, and sits 50 points
        // below the top edge (y = 792 on A4).
        header.scaleToFit(document.getPageSize().getWidth() + 40.0f, 17f);
        header.setAbsolutePosition(0.0f, document.getPageSize().getHeight() - 50f);

        return header;
    }

    // Returns the meta entry belonging to the given line, or null if there is none.
    private Meta getMeta(Line item) {

        // A linear scan that runs once per table line, so the table costs lines times metas
        // comparisons. If several metas share a lineId, the first one wins.
        for (Meta meta : metas) {

            if (item._id == meta.lineId) {

                return meta;
            }
        }

        return null;
    }
}
