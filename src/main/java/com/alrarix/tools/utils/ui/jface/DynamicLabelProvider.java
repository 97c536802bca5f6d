/*
 * Adapts MultiMethod lookups to JFace's LabelProvider. Each factory builds one MultiMethod for
 * text and one for the image, and call invokes them either on the element itself or on the
 * delegate with the element as argument, depending on whether a delegate is set. getText falls
 * back to LabelProvider's own text when the lookup gives null.
 */
package com.alrarix.tools.utils.ui.jface;

import com.alrarix.tools.utils.MultiMethod;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * A label provider calling text and image methods by name: the element's own getText() and
 * getImage() (intrinsic), or a delegate's methods taking the element (extrinsic), chosen by the
 * element's runtime class. Without a method, the text is the element's string and the image null.
 */
public final class DynamicLabelProvider extends LabelProvider {

    private final Object delegate;
    /**
     * Typed Object because any return value is turned into text through toString.
     */
    private final MultiMethod<Object> text;
    private final MultiMethod<Image> image;

    private DynamicLabelProvider(Object delegate, MultiMethod<Object> text, MultiMethod<Image> image) {
        this.delegate = delegate;
        this.text = text;
        this.image = image;
    }

    /**
     * Labels from the no-arg getText() and getImage() of elements of elementType.
     */
    public static DynamicLabelProvider intrinsic(Class<?> elementType) {
        return new DynamicLabelProvider(null, MultiMethod.on(elementType, "getText", 0), //$NON-NLS-1$
                MultiMethod.<Image>on(elementType, "getImage", 0)); //$NON-NLS-1$
    }

    /**
     * Labels from the delegate's getText(E) and getImage(E).
     */
    public static DynamicLabelProvider extrinsic(Object delegate) {
        return extrinsic(delegate, ""); //$NON-NLS-1$
    }

    /**
     * Labels from the delegate's get&lt;key&gt;Text(E) and get&lt;key&gt;Image(E).
     */
    public static DynamicLabelProvider extrinsic(Object delegate, String key) {
        // The key is put into the method names: key "Short" looks for getShortText and
        // getShortImage.
        return new DynamicLabelProvider(delegate, MultiMethod.on(delegate, "get" + key + "Text", 1), //$NON-NLS-1$ //$NON-NLS-2$
                MultiMethod.<Image>on(delegate, "get" + key + "Image", 1)); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    public String getText(Object element) {
        Object result = call(text, element);
        // A null from the method, or a null element, leads to LabelProvider's default text.
        return result != null ? result.toString() : super.getText(element);
    }

    @Override
    public Image getImage(Object element) {
        return call(image, element);
    }

    /**
     * Also disposes the delegate through its no-arg dispose(), if it has one.
     */
    @Override
    public void dispose() {
        if (delegate != null) {
            // The dispose lookup is made here, at dispose time, instead of being kept in a field.
            MultiMethod.on(delegate, "dispose", 0).invoke(delegate); //$NON-NLS-1$
        }
        super.dispose();
    }

    private <R> R call(MultiMethod<R> method, Object element) {
        if (element == null) {
            // Null elements never reach a method, so neither mode has to handle null.
            return null;
        }
        // A null delegate marks the intrinsic mode, where the element is the receiver; otherwise
        // the delegate is the receiver and the element is the argument.
        return delegate == null ? method.invoke(element) : method.invoke(delegate, element);
    }
}
