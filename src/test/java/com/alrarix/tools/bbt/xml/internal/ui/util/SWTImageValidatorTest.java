/*
 * Validates a descriptor loaded from XML whose icon list names one image backed by an asset and
 * one that nothing provides. It checks that only the second is reported and that the first is
 * actually loaded. A 4×4 PNG is written into a temporary directory. SWTImageValidator resolves
 * icon names through a directory resolver composed with an asset-based resolver, so icon.png
 * reaches art/icon.png through the asset's path.
 */
package com.alrarix.tools.bbt.xml.internal.ui.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.Container;
import com.alrarix.tools.bbt.appdescriptor.util.AppDescriptorResourceImpl;
import com.alrarix.tools.bbt.appdescriptor.util.ImageValidator;
import com.alrarix.tools.bbt.appdescriptor.util.PathResolver;
import com.alrarix.tools.bbt.xml.core.model.AssetBasedPathResolver;
import com.alrarix.tools.bbt.xml.core.model.IPathResolver;
import com.alrarix.tools.bbt.xml.core.model.PathResolvers;
import com.alrarix.tools.bbt.xml.core.validation.BBTXMLDiagnostician;

class SWTImageValidatorTest {

    @TempDir
    Path dir;

    /** The editor's validation of a descriptor's icons: each is loaded from the asset it names. */
    @Test
    void iconsOfADescriptorAreLoadedThroughItsAssets() throws Exception {
        Display display = Display.getDefault();
        // A blank image is made only to get ImageData for the PNG, and it is disposed once the
        // loader holds that data.
        Image image = new Image(display, 4, 4);
        ImageLoader loader = new ImageLoader();
        loader.data = new ImageData[] { image.getImageData() };
        image.dispose();
        Files.createDirectories(dir.resolve("art"));
        loader.save(dir.resolve("art/icon.png").toString(), SWT.IMAGE_PNG);
        // The asset's path attribute names the file in the directory, and its text is the name the
        // icons use; missing.png has neither an asset nor a file.
        String text = "<qnx xmlns=\"http://www.qnx.com/schemas/application/1.0\">\n"
                + "<asset path=\"art/icon.png\">icon.png</asset>\n"
                + "<icon><image>icon.png</image><image>missing.png</image></icon>\n</qnx>\n";
        AppDescriptorResourceImpl resource = new AppDescriptorResourceImpl(URI.createURI("bar-descriptor.xml"));
        resource.load(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), null);
        AppDescriptor app = (AppDescriptor) resource.getContents().get(0);
        // Resolves plain paths against the temporary directory; deresolve returns the path
        // unchanged.
        IPathResolver files = new IPathResolver() {
            public String resolve(Container context, String path) {
                return dir.resolve(path).toString();
            }

            public String deresolve(Container context, String absolutePath) {
                return absolutePath;
            }
        };
        SWTImageValidator images = new SWTImageValidator(display,
                PathResolvers.compose(files, new AssetBasedPathResolver(() -> app)));
        Map<Object, Object> context = new HashMap<>();
        // Validation gets only the directory resolver as its PathResolver, while images load
        // through the validator's own composed resolver.
        context.put(PathResolver.class, PathResolvers.adapt(files));
        context.put(ImageValidator.class, images);

        List<Diagnostic> problems = BBTXMLDiagnostician.INSTANCE.validate(app, context).getChildren();
        // Exactly one problem, a warning with code 2; if the count differs, the failure message
        // lists the problems.
        assertEquals(1, problems.size(), problems.toString());
        assertEquals(Diagnostic.WARNING, problems.get(0).getSeverity());
        assertEquals(2, problems.get(0).getCode());
        // The warning's first data item is a Setting on the second image, missing.png, so the
        // problem points at the icon that does not resolve.
        EStructuralFeature.Setting setting = (EStructuralFeature.Setting) problems.get(0).getData().get(0);
        assertEquals(app.getIconList().getImages().get(1), setting.getEObject());
        // A width of 4 shows that icon.png was read from the saved PNG through its asset.
        assertEquals(4, images.getSize(app.getIconList().getImages().get(0), null, "icon.png").getWidth());
        images.dispose();
    }
}
