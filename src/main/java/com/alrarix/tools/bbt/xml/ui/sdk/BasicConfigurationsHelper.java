/*
 * Builds the operations for adding, copying, renaming and deleting configurations of an app
 * descriptor, all on one shared operation base. Each operation does its work only when execute
 * runs, reading its inputs at that moment, and reports its result through a status. Undo and redo
 * leave the model untouched. Reconciling gives no operation.
 */
package com.alrarix.tools.bbt.xml.ui.sdk;

import com.google.common.base.Supplier;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.Configuration;
import com.alrarix.tools.bbt.appdescriptor.Container;
import com.alrarix.tools.bbt.xml.core.commands.AbstractOperationWithResult;
import com.alrarix.tools.bbt.xml.core.commands.IOperationWithResult;
import com.alrarix.tools.bbt.xml.core.commands.IStatusWithResult;
import com.alrarix.tools.bbt.xml.core.commands.StatusWithResult;

import java.util.Collection;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.util.EcoreUtil;

public class BasicConfigurationsHelper extends AbstractConfigurationsHelper {

    /**
     * Inner and non-static, so its subclasses can call this helper's methods; canUndo is always
     * true, while undo and redo return OK status without changing the model, so any effect comes
     * from execute alone.
     */
    private abstract class BasicOperation<T> extends AbstractOperationWithResult<T> {
        BasicOperation(String label) {
            super(label);
        }

        @Override
        public boolean canUndo() {
            return true;
        }

        @Override
        public IStatus undo(IProgressMonitor monitor, IAdaptable info) {
            return Status.OK_STATUS;
        }

        @Override
        public IStatus redo(IProgressMonitor monitor, IAdaptable info) {
            return Status.OK_STATUS;
        }
    }

    @Override
    public IOperationWithResult<Configuration> createConfiguration(final AppDescriptor app) {
        return new BasicOperation<Configuration>(OP_LABEL__NEW_CFG) {
            @Override
            public IStatusWithResult<Configuration> execute(IProgressMonitor monitor, IAdaptable info)
                    throws ExecutionException {

                // The unique name is computed when the operation runs, not when it is built, so it
                // is checked against the app as it stands at that time.
                return StatusWithResult.ok(createConfiguration(uniqueNewName(app)));
            }
        };
    }

    @Override
    public IOperationWithResult<Configuration> copyConfiguration(final Container original) {
        return new BasicOperation<Configuration>(OP_LABEL__DUP_CFG) {
            @Override
            public IStatusWithResult<Configuration> execute(IProgressMonitor monitor, IAdaptable info)
                    throws ExecutionException {

                AppDescriptor app = getApp(original);

                // A fresh UUID from EcoreUtil is the copy's identifier, the name is made unique
                // within the original's app, and the original container is passed along as the
                // source.
                return StatusWithResult.ok(createConfiguration(EcoreUtil.generateUUID(), uniqueNewName(app), original));
            }
        };
    }

    @Override
    public IOperationWithResult<Boolean> setConfigurationName(final Configuration configuration,
            final Supplier<String> newName) {

        return new BasicOperation<Boolean>(OP_LABEL__RENAME_CFG) {
            @Override
            public IStatusWithResult<Boolean> execute(IProgressMonitor monitor, IAdaptable info)
                    throws ExecutionException {

                // The supplier is read only on execute, so the name current at that moment is
                // used; it is set as given, and the result is always TRUE.
                configuration.setName(newName.get());
                return StatusWithResult.TRUE;
            }
        };
    }

    @Override
    public IOperationWithResult<Boolean> deleteConfiguration(final Configuration configuration) {
        return new BasicOperation<Boolean>(OP_LABEL__DEL_CFG) {
            @Override
            public IStatusWithResult<Boolean> execute(IProgressMonitor monitor, IAdaptable info)
                    throws ExecutionException {

                // Reports TRUE without altering the configuration here.
                return StatusWithResult.TRUE;
            }
        };
    }

    @Override
    public IUndoableOperation reconcileConfigurations(Collection<Configuration> configurations) {
        return null;
    }
}
