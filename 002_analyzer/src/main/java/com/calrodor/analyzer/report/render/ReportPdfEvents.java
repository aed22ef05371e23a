/*
 * Draws the PDF report's page decorations through iText page events, reading fonts, images, the
 * report spec and a shared template from the owning PdfReportRenderer. On open it paints the
 * cover: an optional background image and grey title band under the content, the title and author
 * over it, and an optional logo. Each later page gets a bottom logo row and "Page N of " followed
 * by the shared template. On close that template is filled with the final count, so every footer
 * shows the same total.
 */
package com.calrodor.analyzer.report.render;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.PageSize;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;

/**
 * Page events of the PDF report: cover page, logo and page numbers.
 */
class ReportPdfEvents extends PdfPageEventHelper {
	    final PdfReportRenderer owner;

	    ReportPdfEvents(PdfReportRenderer report) {
		    this.owner = report;
	    }

		/**
		 * at document begin, draw the cover: background image, title band,
		 * title, author and logo
		 */
		public void onOpenDocument(PdfWriter writer, Document document) {

			PdfContentByte cbUnder = writer.getDirectContentUnder();

			if (owner.coverImage != null) {
				// PageSize.A4 is 595 by 842 points, so passing height then width scales the image
				// to 842 by 595, A4 with its sides swapped, anchored at the lower-left corner.
				owner.coverImage.scaleAbsolute(PageSize.A4.getHeight(), PageSize.A4.getWidth());
				owner.coverImage.setAbsolutePosition(0, 0);
				
				try {
					cbUnder.addImage(owner.coverImage);
				} catch (DocumentException e) {
					throw new RuntimeException(e);
				}
			}
			
			cbUnder.setColorFill(Color.decode("#676767"));
			// The band starts 70 below five sevenths of the page height and is 110 high; for a
			// page 595 high, 425 - 70 = 355, so it spans 355 to 465.
			cbUnder.rectangle(0, document.getPageSize().getHeight() * 5/7 - 70, document.getPageSize().getWidth(), 110);
			cbUnder.fill();
			
			cbUnder.setColorFill(Color.white);
			// A thin white rule 8 points above the band's bottom edge.
			cbUnder.rectangle(0, document.getPageSize().getHeight() * 5/7 - 70 + 8, document.getPageSize().getWidth(), 2);
			cbUnder.fill();

			// A second white rule 30 above the five-sevenths line, which is 10 below the band's
			// top edge.
			cbUnder.rectangle(0, document.getPageSize().getHeight() * 5/7 + 30, document.getPageSize().getWidth(), 2);
			cbUnder.fill();
			
			
			PdfContentByte cbOver = writer.getDirectContent();
			
			cbOver.beginText();
			cbOver.setFontAndSize(owner.coverFont.getBaseFont(), owner.coverFont.getCalculatedSize());
			cbOver.setColorFill(PdfReportRenderer.WHITE);
			final float titleX = 80;
			// The title sits 62 above the band's bottom (417 on a 595-high page), and the author
			// line goes 25 lower.
			final float titleY = document.getPageSize().getHeight() * 5/7 - 70 + 62;

			cbOver.showTextAligned(Element.ALIGN_LEFT, 
					owner.reportSpec.getTitle(),
					titleX, titleY, 0);

			
			cbOver.setFontAndSize(owner.whiteFont.getBaseFont(), owner.whiteFont.getCalculatedSize());
			cbOver.setColorFill(PdfReportRenderer.WHITE_BACKGROUND);
			cbOver.showTextAligned(Element.ALIGN_LEFT, "By "+owner.getAuthor(), titleX, titleY-25, 0);
			cbOver.endText();
			
			if (owner.logoImage != null) {
				PdfPTable logo = new PdfPTable(1);
				logo.getDefaultCell().setHorizontalAlignment(Element.ALIGN_LEFT);
				logo.getDefaultCell().setBorderWidth(0f);
				logo.addCell(new Phrase(new Chunk(owner.logoImage, 0, 0)));
				logo.setTotalWidth(owner.getAvailableWidth());
				// The table's top edge is placed 35 points above the logo's height, so the logo
				// ends about 35 points above the page bottom, starting three sevenths across.
				logo.writeSelectedRows(0,
						-1,
						document.getPageSize().getWidth()*3/7,
						owner.logoImage.getHeight() + 35, // y
						cbOver);
			}			

		}

		/**
		 * add the logo and the page number to every page but the first
		 */
		public void onEndPage(PdfWriter writer, Document document) {
			// The cover page gets neither logo nor page number.
			if (writer.getPageNumber() == 1) {
				return;
			}
			PdfContentByte cb = writer.getDirectContent();
			if (owner.logoImage != null) {
				try {
					PdfPTable logo = new PdfPTable(3);
					logo.getDefaultCell().setHorizontalAlignment(Element.ALIGN_LEFT);
					logo.getDefaultCell().setBorderWidth(0f);
					logo.addCell(new Phrase(new Chunk(owner.logoImage, 0, 0)));

					// The two empty borderless cells make the three equal columns hold the logo in
					// the left third.
					PdfPCell cell1 = new PdfPCell();
					cell1.setBorderWidth(0f);
					logo.addCell(cell1);

					PdfPCell cell2 = new PdfPCell();
					cell2.setBorderWidth(0f);
					logo.addCell(cell2);
					
					logo.setTotalWidth(owner.getAvailableWidth());
					logo.writeSelectedRows(0,
							-1,
							document.leftMargin(),
							owner.logoImage.getHeight() + 5,
							cb);
				} catch (Exception e) {
					throw new ExceptionConverter(e);
				}
			}

			cb.setFontAndSize(owner.normalFont.getBaseFont(), owner.normalFont.getCalculatedSize());

			String text = "Page " + writer.getPageNumber() + " of ";
			float len = owner.normalFont.getBaseFont().getWidthPoint(text, owner.normalFont.getSize());

			cb.beginText();
			// The footer text starts 60 points left of the right edge of the usable width.
			float x = owner.getAvailableWidth() + document.leftMargin() - 60;
			cb.showTextAligned(Element.ALIGN_LEFT, text, x, document.bottomMargin() - 20, 0);
			cb.endText();

			// The template goes right after the measured text width, so the total appears after
			// "of " once it is written at close.
			cb.addTemplate(owner.template, x + len, document.bottomMargin() - 20);
		}

	// write the total page count into the shared template
	public void onCloseDocument(PdfWriter writer, Document document) {
		owner.template.beginText();
		owner.template.setFontAndSize(owner.normalFont.getBaseFont(), owner.normalFont.getCalculatedSize());
		owner.template.setTextMatrix(0, 0);
		// The writer's page number less one is kept on the owner and written as the total.
		owner.pageNumber = writer.getPageNumber() - 1;
		owner.template.showTextAligned(Element.ALIGN_LEFT, String.valueOf(owner.pageNumber), 0, 0, 0);
		owner.template.endText();
	}
}
