/*
 * Checks image paths in an EMF model by resolving each one against its enclosing Container,
 * loading the file as an SWT Image and turning load problems into warning diagnostics. Each
 * result, whether a loaded image or a failure, is kept per File in a map built by Cache.lru with a
 * size of ten. That map creates missing entries through cacher() and releases entries through
 * disposer(), so validateImage and getSize on the same path share one load. dispose() frees every
 * cached image and empties the map.
 */
package com.alrarix.tools.bbt.xml.internal.ui.util;

import com.google.common.base.Function;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.appdescriptor.Container;
import com.alrarix.tools.bbt.appdescriptor.util.ImageValidator;
import com.alrarix.tools.bbt.xml.core.model.IPathResolver;
import com.alrarix.tools.ide.emf.util.EcoreUtil2;
import com.alrarix.tools.utils.collect.Block;
import com.alrarix.tools.utils.collect.Cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.eclipse.emf.common.util.BasicDiagnostic;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.common.util.DiagnosticChain;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

public class SWTImageValidator implements ImageValidator {
    /**
     * Holds exactly one of two outcomes: a loaded image with an OK diagnostic and its size, or a
     * failure diagnostic with a null image and a null size.
     */
    private static class ImageResult {

        ImageResult(Image image) {
            this.image = image;
            this.diagnostic = Diagnostic.OK_INSTANCE;
            // Size is read once from the image bounds, so a 32 by 16 image gives ImageSize(32,
            // 16).
            final Rectangle bounds = image.getBounds();
            this.size = new ImageSize(bounds.width, bounds.height);
        }

        ImageResult(Diagnostic diagnostic) {
            this.image = null;
            this.diagnostic = diagnostic;
            this.size = null;
        }

        /**
         * Releases the native image handle and does nothing for failure results.
         */
        void dispose() {
            if(image != null) {
                image.dispose();
            }
        }

        final Image image;
        final Diagnostic diagnostic;
        final Size size;
    }

    // simple value object to represent size info.
    private static class ImageSize implements ImageValidator.Size {
        ImageSize(final int width, final int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
        
        @Override
        public String toString() {
            return NLS.bind("{0}x{1}", width, height);

        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // For example, width 32 and height 16 give 31 * (31 * 1 + 16) + 32 = 1489.
            result = prime * result + height;
            result = prime * result + width;
            return result;
        }

        @Override
        public boolean equals(final Object obj) {
            if(this == obj) {
                return true;
            }
            if(obj == null) {
                return false;
            }
            // Comparing exact classes means an instance of any subclass is never equal to an
            // ImageSize.
            if(getClass() != obj.getClass()) {
                return false;
            }
            final ImageSize other = (ImageSize)obj;
            if(height != other.height) {
                return false;
            }
            if(width != other.width) {
                return false;
            }
            return true;
        }

        private final int width;
        private final int height;
    }


    private final Map<File, ImageResult> images;
    private final Display display;
    private final IPathResolver imagePathResolver;

    public SWTImageValidator(Display display, IPathResolver imagePathResolver) {
        this.images = Cache.lru(10, cacher(), disposer());

        this.display = display;
        this.imagePathResolver = imagePathResolver;
    }

    /**
     * Returns true only when the cached diagnostic for the resolved file is OK. Otherwise it
     * returns false and, when a chain is given, adds a copy of the diagnostic whose data is the
     * owner's setting for the feature, which ties the problem to that attribute.
     */
    public boolean validateImage(EObject owner, EStructuralFeature feature, String path, DiagnosticChain diagnostics) {
        boolean result = true;

        Container container = (Container)EcoreUtil2.getAncestorOfType(owner, AppDescriptorPackage.Literals.CONTAINER);

        // The first lookup of a file loads it through cacher(). Failed loads are stored as results
        // too, so a lookup never gets an exception, only a diagnostic.
        Diagnostic diag = images.get(new File(imagePathResolver.resolve(container, path))).diagnostic;

        // Diagnostic.OK is the lowest severity. cacher() only ever builds WARNING failures, so a
        // path that will not load yields false with warning severity.
        if(diag.getSeverity() > Diagnostic.OK) {
            result = false;
            if(diagnostics != null) {
                diagnostics.add(new BasicDiagnostic(diag.getSeverity(), diag.getSource(), diag.getCode(), diag
                    .getMessage(), new Object[] {
                    ((InternalEObject)owner).eSetting(feature)
                }));
            }
        }

        return result;

    }

    public Size getSize(EObject owner, EStructuralFeature feature, String path) {
        Container container = (Container)EcoreUtil2.getAncestorOfType(owner, AppDescriptorPackage.Literals.CONTAINER);

        // The result is null when the image failed to load, because failure results carry no size.
        return images.get(new File(imagePathResolver.resolve(container, path))).size;

    }

    public void dispose() {
        for(ImageResult next : images.values()) {
            if(next != null) {
                next.dispose();
            }
        }

        // must dispose of all the images, since they probably aren't in use at this point.
        images.clear();
    }



   

    /**
     * Never throws. An IOException, including the missing-file and directory cases below, becomes
     * a WARNING with code 2. Any other exception, such as SWT failing to decode the data, becomes
     * a WARNING with code 1.
     */
    private Function<File, ImageResult> cacher() {
        return new Function<File, ImageResult>() {

            public ImageResult apply(File input) {
                ImageResult result = null;
                InputStream contents = null;
                try {
                    // These checks run before the stream is opened so that the message names the
                    // actual problem.
                    if(!input.exists()) {
                        throw new FileNotFoundException(NLS.bind(Messages.SWTImageValidator_notExist,
                            input.getAbsolutePath()));
                    }
                    if(input.isDirectory()) {
                        throw new IOException(NLS.bind(Messages.SWTImageValidator_isDir, input.getAbsolutePath()));
                    }

                    contents = new FileInputStream(input);

                    Image image = new Image(display, contents);
                    result = new ImageResult(image);
                } catch(IOException e) {
                    result = new ImageResult(new BasicDiagnostic(Diagnostic.WARNING, ImageValidator.class.getName(),
                        2, e.getLocalizedMessage(), null));
                } catch(Exception e) {
                    result = new ImageResult(new BasicDiagnostic(Diagnostic.WARNING, ImageValidator.class.getName(),
                        1, e.getLocalizedMessage(), null));
                } finally {
                    // Closing the stream is safe once the Image constructor has returned, because
                    // the image has already been built from its data. A failure to close is
                    // ignored so that it cannot replace the result.
                    if(contents != null) {
                        try {
                            contents.close();
                        } catch(IOException e) {
                            // close failed: ignore.
                        }
                    }
                }
                return result;
            }

        };
    }

    /**
     * Frees the image of any result handed to it, tolerating null.
     */
    private Block<ImageResult> disposer() {
        return new Block<ImageResult>() {

            public void apply(ImageResult input) {
                if(input != null) {
                    input.dispose();
                }
            }

        };
    }

}
