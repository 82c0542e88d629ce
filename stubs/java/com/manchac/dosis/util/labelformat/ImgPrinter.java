// Stand-in for the maker's library com.manchac.dosis, which no registry serves.
package com.manchac.dosis.util.labelformat;

import com.manchac.dosis.util.data.PrinterSettings;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.print.DocFlavor;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.JobSheets;
import javax.swing.JEditorPane;

/**
 * Draws the HTML with Swing's HTML support, turns the image 180 degrees when invert is set, and
 * sends it to the printer as PNG bytes. The printer's settings and haltCmd have no behaviour here.
 */
public class ImgPrinter
{
    public ImgPrinter(PrinterSettings settings)
    {
    }

    public boolean printImage(String html, boolean haltCmd, boolean invert, PrintService ps) throws IOException, PrintException
    {
        JEditorPane pane = new JEditorPane("text/html", html);
        Dimension size = pane.getPreferredSize();
        pane.setSize(size);
        BufferedImage img = new BufferedImage(size.width, size.height, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = img.createGraphics();
        if (invert)
        {
            g.rotate(Math.PI, size.width / 2.0, size.height / 2.0);
        }
        pane.paint(g);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        PrintRequestAttributeSet attrs = new HashPrintRequestAttributeSet();
        attrs.add(JobSheets.NONE);
        ps.createPrintJob().print(new SimpleDoc(png.toByteArray(), DocFlavor.BYTE_ARRAY.AUTOSENSE, null), attrs);
        return true;
    }
}
