/*
 * Keeps the decoded ImageData of the chosen file and a scaled SWT Image made from it. show
 * rebuilds the scaled image from the original data whenever the file, the placeholder or the
 * label's size changes, so repeated resizes do not compound scaling loss. size works out the
 * target dimensions from scaleTo, or from the label's client area minus its margins. The
 * placeholder image is made lazily through the shared ResourceManager and cached; only the scaled
 * image is disposed here, on each rebuild and when the label is disposed.
 */
package com.alrarix.tools.utils.ui.controls;

import com.alrarix.tools.utils.collect.Block;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.util.Objects;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.util.Policy;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;

/**
 * Shows an image file in a label, scaled to fit the label (or to scaleTo, if given), uniformly or
 * stretched. A change of the shown file, also one made from code, is reported as the property
 * "imagePath" with the old and new {@link IPath}. Without an image, or if it cannot be read, the
 * placeholder is shown.
 */
public final class ImageWell {

    private final CLabel label;
    private final boolean preserveAspectRatio;
    private final Point scaleTo;
    private final PropertyChangeSupport changes = new PropertyChangeSupport(this);

    private ResourceManager sharedImages;
    private ImageDescriptor placeholder;
    /**
     * Cached result of sharedImages.createImage. It is reset when the placeholder changes and is
     * never disposed by this class.
     */
    private Image placeholderImage;
    private Block<? super Exception> errorHandler = new Block<Exception>() {
        @Override
        public void apply(Exception input) {
            // The default handler logs a warning that uses the package name as the plugin id.
            Policy.getLog().log(new Status(IStatus.WARNING, ImageWell.class.getPackage().getName(), input.getMessage(), input));
        }
    };

    /**
     * The shown file as reported to listeners; it is set even when the file cannot be read.
     */
    private IPath path;
    /**
     * The decoded pixels of path, or null when there is no file or decoding failed; every rescale
     * starts from this.
     */
    private ImageData data;
    /**
     * The label's current image while data is shown. It is owned here and disposed before each
     * replacement.
     */
    private Image scaled;

    public ImageWell(CLabel label, boolean preserveAspectRatio, Point scaleTo) {
        this.label = label;
        this.preserveAspectRatio = preserveAspectRatio;
        this.scaleTo = scaleTo;
        // Rescales to the new client area on each resize; with a fixed scaleTo the image is
        // rebuilt at the same size.
        label.addControlListener(new ControlAdapter() {
            @Override
            public void controlResized(ControlEvent e) {
                show();
            }
        });
        // Frees the scaled image's OS resources together with the label.
        label.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                disposeScaled();
            }
        });
    }

    public Control getControl() {
        return label;
    }

    /**
     * Shows file, or the placeholder if file is null.
     */
    public void setImage(File file) {
        IPath old = path;
        path = file == null ? null : new Path(file.getAbsolutePath());
        data = null;
        if (file != null) {
            try {
                // Decoding failures arrive as SWTException. data then stays null and the
                // placeholder appears, but path keeps the new file.
                data = new ImageData(file.getAbsolutePath());
            } catch (SWTException e) {
                errorHandler.apply(e);
            }
        }
        show();
        // Listeners hear only real changes, including changes to or from null. Choosing the same
        // file again reloads it but fires nothing.
        if (!Objects.equals(old, path)) {
            changes.firePropertyChange("imagePath", old, path); //$NON-NLS-1$
        }
    }

    public void setEnabled(boolean enabled) {
        label.setEnabled(enabled);
    }

    /**
     * The manager that makes the placeholder image.
     */
    public void setSharedImages(ResourceManager images) {
        this.sharedImages = images;
    }

    public void setPlaceholder(ImageDescriptor placeholder) {
        this.placeholder = placeholder;
        this.placeholderImage = null;
        show();
    }

    /**
     * Receives the failures to read an image; by default they are logged.
     */
    public void setErrorHandler(Block<? super Exception> handler) {
        this.errorHandler = handler;
    }

    public void addPropertyChangeListener(String property, PropertyChangeListener listener) {
        changes.addPropertyChangeListener(property, listener);
    }

    private void show() {
        // The old scaled image is released first, so each well holds at most one.
        disposeScaled();
        Image image = null;
        Point size = size();
        // When there is data but the computed size has a zero or negative side, the label gets no
        // image at all, not the placeholder.
        if (data != null && size.x > 0 && size.y > 0) {
            scaled = new Image(label.getDisplay(), data.scaledTo(size.x, size.y));
            image = scaled;
        } else if (data == null && placeholder != null && sharedImages != null) {
            if (placeholderImage == null) {
                placeholderImage = sharedImages.createImage(placeholder);
            }
            image = placeholderImage;
        }
        label.setImage(image);
    }

    /**
     * The size of the shown image: the target area when stretching, else the image fitted into it
     * without enlarging it.
     */
    private Point size() {
        Point result = scaleTo;
        if (result == null) {
            Rectangle area = label.getClientArea();
            // The margins are subtracted so the image fits the label's drawing area; a label
            // narrower than its margins yields a negative width.
            result = new Point(area.width - label.getLeftMargin() - label.getRightMargin(),
                    area.height - label.getTopMargin() - label.getBottomMargin());
        }
        if (preserveAspectRatio && data != null) {
            // The ratio is capped at 1, so images are only ever shrunk. Example: an area of
            // 200x100 and an image of 400x100 give min(0.5, 1) = 0.5, so 200x50; a 50x20 image
            // gives min(4, 5), capped to 1, so 50x20. A 1000x1 image in 100x100 becomes 100x0 and
            // is not shown.
            double ratio = Math.min(1, Math.min((double) result.x / data.width, (double) result.y / data.height));
            result = new Point((int) (data.width * ratio), (int) (data.height * ratio));
        }
        return result;
    }

    private void disposeScaled() {
        if (scaled != null) {
            scaled.dispose();
            scaled = null;
        }
    }
}
