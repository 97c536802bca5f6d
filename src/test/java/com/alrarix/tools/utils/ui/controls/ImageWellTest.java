package com.alrarix.tools.utils.ui.controls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageWellTest {

    @TempDir
    Path dir;

    @Test
    void showsTheImageScaledAndReportsEachNewPath() throws IOException {
        File png = dir.resolve("image.png").toFile();
        ImageLoader loader = new ImageLoader();
        loader.data = new ImageData[] { new ImageData(40, 20, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF)) };
        loader.save(png.getPath(), SWT.IMAGE_PNG);
        File broken = Files.writeString(dir.resolve("broken.png"), "no image").toFile();

        Shell shell = new Shell(Display.getDefault());
        try {
            CLabel label = new CLabel(shell, SWT.NONE);
            label.setSize(30, 30);
            ImageWell well = new ImageWell(label, true, null);
            List<Object> paths = new ArrayList<>();
            List<Exception> errors = new ArrayList<>();
            well.addPropertyChangeListener("imagePath", event -> paths.add(event.getNewValue()));
            well.setErrorHandler(errors::add);

            well.setImage(png);
            well.setImage(png);
            assertEquals(new Rectangle(0, 0, 24, 12), label.getImage().getBounds());
            well.setImage(broken);
            assertNull(label.getImage());
            well.setImage(null);
            assertEquals(Arrays.asList(new org.eclipse.core.runtime.Path(png.getPath()),
                    new org.eclipse.core.runtime.Path(broken.getPath()), null), paths);
            assertEquals(1, errors.size());
        } finally {
            shell.dispose();
        }
    }
}
