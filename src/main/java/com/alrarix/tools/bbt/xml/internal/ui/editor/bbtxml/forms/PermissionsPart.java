/*
 * Shows every permission the current SDK defines in a checkable two-column table and keeps the
 * checks in sync with the Action entries of an AppDescriptor. When a descriptor is set as input,
 * the part rebuilds the included set from the descriptor's actions and registers an adapter
 * factory, so the problem decorator can map table rows to their Actions and back. Checking a row
 * creates a matching Action and unchecking it removes that Action. Selecting a row shows its
 * description in a text area. The permission set is fetched lazily from the SDK supplier and then
 * cached in the part.
 */
package com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.forms;

import com.google.common.base.Predicate;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.alrarix.tools.bbt.appdescriptor.Action;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorFactory;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.core.permissions.IPermission;
import com.alrarix.tools.bbt.core.permissions.IPermissionSet;
import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;
import com.alrarix.tools.bbt.xml.internal.ui.BBTXMLUIPlugin;
import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.validation.ProblemDecorator;
import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.validation.ProblemManager;
import com.alrarix.tools.bbt.xml.internal.ui.util.FormFactory;
import com.alrarix.tools.utils.ui.jface.DynamicTableLabelProvider;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Text;

public class PermissionsPart extends BBTSectionPart {
	private static final String[] COLUMNS = new String[] {
			"name", "iD" }; //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * Built when PermissionsPart is initialized; reading Messages here first runs the Messages
	 * initializer, so the headings hold the loaded texts. Each heading belongs to the column name
	 * at the same index in COLUMNS.
	 */
	private static final String[] HEADINGS = new String[] { Messages.PermissionsPart_permHeading, Messages.PermissionsPart_idHeading };

	private CheckboxTableViewer table;
	private Text description;
	private Supplier<IBlackBerryTabletSDKDescriptor> sdk;
	/**
	 * Wraps the shared JFace registry so the permission icons created by PermissionLabels are
	 * owned by this part and released together in dispose.
	 */
	private ResourceManager images = new LocalResourceManager(JFaceResources.getResources());
	private PermissionsModel model;
	/**
	 * Cache shared by every PermissionsModel of this part: once loaded from the SDK it is not
	 * reloaded, even when the input or the supplier changes. While no SDK is available it stays
	 * null, and the lookup is tried again on the next call.
	 */
	private IPermissionSet perms;
	/**
	 * The factory registered with the problem decorator for the current input; doSetFormInput
	 * removes it before anything else, so a decorator never maps rows through a model that has
	 * been replaced.
	 */
	private IAdapterFactory permissionAdapterFactory;
	public PermissionsPart(FormFactory factory) {
		this(factory, false);
	}

	public PermissionsPart(FormFactory factory, boolean embedded) {
		super(FormFactory.hfill(embedded
				? factory.noTitleSection(Messages.PermissionsPart_title, 1, true)
				: factory.section(Messages.PermissionsPart_title, 1, true, 0)));

		this.table = factory.checkTable(
				null,
				2,
				SWT.BOTTOM,
				new PermissionsContentProvider(),
				DynamicTableLabelProvider.extrinsic(
						COLUMNS,
						HEADINGS,
						new PermissionLabels(images),
						true));
		// The callbacks below name the handler methods by string, so renaming permissionChecked or
		// permissionSelected means updating these strings as well.
		FormFactory.vstrut(200, FormFactory.getLayoutControl(table));

		FormFactory.flushLeft(factory.label(Messages.PermissionsPart_desc));
		this.description = factory.textArea(3, true);

		// Fills the description area with the no-selection text before any row is picked.
		permissionSelected(null);

		FormFactory.bindCheckState(table, FormFactory.callback(this, "permissionChecked", IPermission.class, Boolean.class)); //$NON-NLS-1$
		FormFactory.bindSingleSelection(table, FormFactory.callback(this, "permissionSelected", IPermission.class)); //$NON-NLS-1$

		factory.done();
	}

	@Override
	public void dispose() {
		// Releases the icons before the superclass disposes the section.
		this.images.dispose();
		super.dispose();
	}

	//// BlackBerry Tablet SDK //////////////////////////////////////////////////

	protected IBlackBerryTabletSDKDescriptor getSDK() {
		// A missing supplier yields null instead of an SDK.
		return this.sdk != null ? this.sdk.get() : null;
	}

	public void setSDK(Supplier<IBlackBerryTabletSDKDescriptor> sdk) {
		this.sdk = sdk;
	}

	//// Input Handling /////////////////////////////////////////////////////////

	@Override
	protected void doSetFormInput(Object input) {

		if (permissionAdapterFactory != null) {
			this.getProblemDecorator().removeAdapterFactory(permissionAdapterFactory);
			permissionAdapterFactory = null;
		}

		if (this.table != null && (input instanceof AppDescriptor)) {
			this.model = new PermissionsModel((AppDescriptor) input);

			// Runs before setInput so that the check states applied below come from the
			// descriptor's actions and not from an earlier input.
			initializePermissions(model);

			permissionAdapterFactory = this.createPermissionAdapterFactory(model);
			this.getProblemDecorator().addAdapterFactory(permissionAdapterFactory);
			this.table.setInput(model);

			this.table.setCheckedElements(model.getPermissions().getIncludedPermissions().toArray());
		} else {
			this.model = null;
			this.table.setInput(null);
		}
	}

	@Override
	public Predicate<? super ProblemManager.ProblemKey> getProblemFilter() {
		// Only problems on Action objects reach this part; the adapter factory lets the decorator
		// show them against the matching permission row.
		return select(AppDescriptorPackage.Literals.ACTION);
	}

	/**
	 * Resets the shared permission set to match this descriptor. The included permissions are
	 * copied first because excluding them while iterating the live set would change it mid-loop.
	 * Actions whose id has no SDK permission are skipped and left untouched in the descriptor; for
	 * example, with actions "a" and "x" and an SDK that knows only "a", only "a" ends up included.
	 */
	private void initializePermissions(PermissionsModel model) {

		//Exclude everything
		for (IPermission next : ImmutableList.copyOf(model.getPermissions().getIncludedPermissions())) {
			model.getPermissions().exclude(next);
		}

		//Include only those included in the descriptor
		for (Action next : model.getApp().getActions()) {
			IPermission perm = model.getPermissions().getPermission(next.getId());
			if (perm != null)
				model.getPermissions().include(perm);
		}
	}

	/**
	 * Maps a permission row to the descriptor Action with the same ID, so problems reported on
	 * that Action can decorate the row. getUnadapter does the reverse lookup. Both return null
	 * when no counterpart exists, for example for an unchecked permission that has no Action.
	 */
	private IAdapterFactory createPermissionAdapterFactory(final PermissionsModel model) {
		return new ProblemDecorator.IUnadapterFactory() {

			@Override
			public Class[] getAdapterList() {
				return new Class[] { EObject.class, Action.class };
			}

			@Override
			public Object getAdapter(Object adaptableObject, Class adapterType) {
				Object result = null;
				if (adaptableObject instanceof IPermission &&
						(adapterType == EObject.class || adapterType == Action.class)) {
					IPermission perm = (IPermission) adaptableObject;
					result = model.getApp().getAction(perm.getID());
				}
				return result;
			}


			@Override
			public Object getUnadapter(Object o) {
				return o instanceof Action
						? model.getPermissions().getPermission(((Action) o).getId())
								: null;
			}

		};
	}

	//~~~ Event Handling ~~~//

	void permissionChecked(IPermission perm, boolean checked){
		// Ignores check changes that arrive while the part is updating its own UI, and does
		// nothing when there is no model. When a row is checked, an Action is created only if none
		// exists yet, so checking twice never adds a duplicate; its system flag is set for
		// SYSTEM-kind permissions. When a row is unchecked, the permission is excluded and its
		// Action, if present, is removed.
		if (model != null && !isUpdatingUI()) {
			Action appPermission = model.getApp().getAction(perm.getID());
			if (checked){
				model.getPermissions().include(perm);
				if (appPermission == null){
					appPermission = AppDescriptorFactory.eINSTANCE.createAction();
					appPermission.setId(perm.getID());
					appPermission.setSystem(perm.kind() == IPermission.Kind.SYSTEM);
					model.getApp().getActions().add(appPermission);
				}
			} else {
				model.getPermissions().exclude(perm);
				if (appPermission != null){
					model.getApp().getActions().remove(appPermission);
				}
			}
		}
	}

	/**
	 * Null means nothing is selected; a selected permission without a description falls back to
	 * the noDesc text, so the text area is never given null.
	 */
	void permissionSelected(IPermission perm) {
		String text;
		if (perm == null) {
			text = Messages.PermissionsPart_noPerm;
		} else {
			text = perm.getDescription();
			if (text == null)
				text = Messages.PermissionsPart_noDesc;
		}
		this.description.setText(text);
	}

	//// Model //////////////////////////////////////////////////////////////////

	private class PermissionsModel {
		private final AppDescriptor app;

		PermissionsModel(AppDescriptor app) {
			this.app = app;
		}

		public AppDescriptor getApp() {
			return this.app;
		}

		public IPermissionSet getPermissions() {
			if (PermissionsPart.this.perms == null) {
				IBlackBerryTabletSDKDescriptor sdk = PermissionsPart.this.getSDK();
				PermissionsPart.this.perms = sdk == null ? null : sdk.getPermissions();
			}
			return PermissionsPart.this.perms;
		}
	}

	//// Utilities //////////////////////////////////////////////////////////////

	private static class PermissionsContentProvider implements IStructuredContentProvider {
		/**
		 * Every SDK permission becomes a row, not only the included ones; the check marks show
		 * which are included. Any input that is not a PermissionsModel gives an empty table.
		 */
		public Object[] getElements(Object inputElement) {
			PermissionsModel model = inputElement instanceof PermissionsModel ? (PermissionsModel) inputElement : null;
			return model == null ? new Object[0]
			                                  : model.getPermissions().getAllPermissions().toArray();
		}

		public void inputChanged(Viewer viewer,
				Object oldInput,
				Object newInput) {
		}

		public void dispose() {
		}
	}

	/**
	 * The label provider for the table; the icon is null when the plugin has no image descriptor
	 * for a permission, and otherwise comes from the part's resource manager, which owns it.
	 */
	public static class PermissionLabels {
		private final ResourceManager images;

		PermissionLabels(ResourceManager images) {
			this.images = images;
		}

		public String getNameText(IPermission permission) {
			return permission.getName();
		}

		public Image getNameImage(IPermission permission) {
			ImageDescriptor desc = BBTXMLUIPlugin.getPermissionImageDescriptor(permission);
			return desc == null ? null : this.images.get(desc);
		}

		public String getIDText(IPermission permission) {
			return permission.getID();
		}
	}
}
