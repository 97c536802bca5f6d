/*
 * Makes a control a drop target for workspace resources and external files, and passes each drop
 * as one list to a handler bound by method name through MethodBinding. Handlers are set through
 * the onMulti...Drop methods. While dragging, a data type whose handler is unset is never chosen,
 * so if no handler fits, the drag shows no operation and the drop is refused.
 */
package com.alrarix.tools.swt;

import com.alrarix.tools.utils.MethodBinding;
import com.alrarix.tools.utils.collect.Block;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.part.ResourceTransfer;

/**
 * Accepts workspace resources and files dropped on a control and passes each drop, as one list, to
 * a method named by the caller that takes an Iterable. Resources are preferred when a drag offers
 * both; a drop nobody handles is refused.
 */
public final class FileDropSupport {

    /**
     * Both handlers are null until the matching onMulti...Drop call; they are checked both while
     * dragging and on drop.
     */
    private Block<List<IResource>> resourcesHandler;
    private Block<List<File>> filesHandler;

    public FileDropSupport(Control control) {
        // Move is not among the allowed operations, so dropped items are only ever copied or
        // linked.
        DropTarget target = new DropTarget(control, DND.DROP_COPY | DND.DROP_LINK | DND.DROP_DEFAULT);
        target.setTransfer(ResourceTransfer.getInstance(), FileTransfer.getInstance());
        target.addDropListener(new DropTargetAdapter() {
            @Override
            public void dragEnter(DropTargetEvent event) {
                accept(event);
            }

            @Override
            public void dragOperationChanged(DropTargetEvent event) {
                accept(event);
            }

            @Override
            public void drop(DropTargetEvent event) {
                // The data's runtime type shows which transfer delivered it: resources arrive as
                // IResource[], and files arrive as an array of path strings.
                if (event.data instanceof IResource[] && resourcesHandler != null) {
                    resourcesHandler.apply(Arrays.asList((IResource[]) event.data));
                } else if (event.data instanceof String[] && filesHandler != null) {
                    List<File> files = new ArrayList<File>();
                    for (String next : (String[]) event.data) {
                        files.add(new File(next));
                    }
                    filesHandler.apply(files);
                }
            }
        });
    }

    /**
     * Dropped workspace resources go to target's method methodName(Iterable).
     */
    public void onMultiResourcesDrop(Object target, String methodName) {
        // The lookup uses Iterable as the argument type, so only a method whose parameter is
        // Iterable or Object is found. With no such method, drops are still accepted but the block
        // does nothing.
        resourcesHandler = MethodBinding.bind(target, methodName, Iterable.class);
    }

    /**
     * Dropped files go to target's method methodName(Iterable).
     */
    public void onMultiFilesDrop(Object target, String methodName) {
        filesHandler = MethodBinding.bind(target, methodName, Iterable.class);
    }

    /**
     * Picks the data type of the drop (resources first) and makes a default operation a copy, or a link; no
     * operation if no handler takes the data.
     */
    private void accept(DropTargetEvent event) {
        // A null transfer makes find return null, so a missing handler skips that data type.
        // Resources are tried before files.
        TransferData type = find(event.dataTypes, resourcesHandler == null ? null : ResourceTransfer.getInstance());
        if (type == null) {
            type = find(event.dataTypes, filesHandler == null ? null : FileTransfer.getInstance());
        }
        if (type == null) {
            event.detail = DND.DROP_NONE;
        } else {
            event.currentDataType = type;
            // Only a default operation is replaced, so an operation chosen with modifier keys is
            // kept. With operations COPY|LINK the default becomes COPY; with LINK alone it becomes
            // LINK; with neither it becomes 0, which is DROP_NONE.
            if (event.detail == DND.DROP_DEFAULT) {
                event.detail = (event.operations & DND.DROP_COPY) != 0 ? DND.DROP_COPY : event.operations & DND.DROP_LINK;
            }
        }
    }

    /**
     * Returns the first offered TransferData that the transfer supports, in the order the drag
     * lists them; a null transfer gives null.
     */
    private static TransferData find(TransferData[] types, Transfer transfer) {
        if (transfer != null) {
            for (TransferData next : types) {
                if (transfer.isSupportedType(next)) {
                    return next;
                }
            }
        }
        return null;
    }
}
