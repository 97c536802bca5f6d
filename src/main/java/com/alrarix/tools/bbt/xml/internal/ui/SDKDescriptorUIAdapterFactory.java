/*
 * Adapts an SDK descriptor into a path-resolver provider when the SDK's registered UI provider is
 * an editor UI provider, and returns null otherwise. The nested provider asks that UI provider for
 * an XML helper once, then builds a resolver for each project on request.
 */
package com.alrarix.tools.bbt.xml.internal.ui;

import com.google.common.base.Suppliers;
import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;
import com.alrarix.tools.bbt.ui.sdk.ISDKUIProviderRegistry;
import com.alrarix.tools.bbt.xml.core.model.IPathResolver;
import com.alrarix.tools.bbt.xml.ui.sdk.IBlackBerryTabletXMLHelper;
import com.alrarix.tools.bbt.xml.ui.sdk.ISDKEditorUIProvider;
import com.alrarix.tools.utils.Reflector;
import com.alrarix.tools.utils.ui.core.DisplayUtil;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdapterFactory;

public class SDKDescriptorUIAdapterFactory implements IAdapterFactory {
    @Override
    @SuppressWarnings({
        "rawtypes"
    })
    public Object getAdapter(Object adaptableObject, Class adapterType) {
        Object result = null;
        // Any other adaptable object, or an SDK without an editor UI provider, leaves the result
        // null.
        if (adaptableObject instanceof IBlackBerryTabletSDKDescriptor) {
            IBlackBerryTabletSDKDescriptor sdk = (IBlackBerryTabletSDKDescriptor) adaptableObject;
            ISDKEditorUIProvider ui = Reflector.tryCast(ISDKUIProviderRegistry.INSTANCE.getProvider(sdk), ISDKEditorUIProvider.class);
            if (ui != null)
                result = new PathResolverProvider(ui);
        }
        return result;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Class[] getAdapterList() {
        // getAdapter never checks adapterType, so this list is the only type it is meant to serve.
        return new Class[] { IPathResolver.IProvider.class };
    }

    private static final class PathResolverProvider implements IPathResolver.IProvider {
        private final IBlackBerryTabletXMLHelper helper;

        PathResolverProvider(ISDKEditorUIProvider ui) {
            // The helper is fetched once, at construction; it may be null, and getPathResolver
            // then returns null.
            this.helper = ui.getBlackBerryTabletXMLHelper(DisplayUtil.getActiveShellProvider());
        }

        @Override
        public IPathResolver getPathResolver(IProject project) {
            // The project is handed over as a supplier that always yields this same project.
            return (helper == null) ? null : helper.getPathResolver(Suppliers.ofInstance(project));
        }
    }
}
