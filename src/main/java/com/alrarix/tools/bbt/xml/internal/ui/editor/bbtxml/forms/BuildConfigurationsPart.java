/*
 * Shows an app descriptor's build configurations in a one-column table, with add, duplicate,
 * remove and edit buttons beside it. The table's first row stands for the descriptor itself. When
 * a descriptor arrives as form input, its configurations and assets are reconciled through the
 * helpers and the table is refreshed. Table selection updates selectedConfig and the button
 * states. A button press reads the action kind tagged on the button, asks the helper for an
 * operation, and makes the model change between openOperation and closeOperation. Configuration
 * names can also be edited in place in the table, and the problem filter decides which validation
 * problems this part reports.
 */
package com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.forms;

import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.appdescriptor.Configuration;
import com.alrarix.tools.bbt.appdescriptor.Container;
import com.alrarix.tools.bbt.xml.core.commands.IOperationWithResult;
import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.validation.ProblemManager;
import com.alrarix.tools.bbt.xml.internal.ui.util.FormFactory;
import com.alrarix.tools.bbt.xml.ui.sdk.IAssetsHelper;
import com.alrarix.tools.bbt.xml.ui.sdk.IConfigurationsHelper;
import com.alrarix.tools.utils.MutableSupplier;
import com.alrarix.tools.utils.StringUtil;
import com.alrarix.tools.utils.ui.jface.ITableEditingSupportProvider;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;

public class BuildConfigurationsPart extends BBTSectionPart implements
		IAdaptable {

	/**
	 * Key under which each button stores its ConfigActionKind, so configAction can tell the four
	 * buttons apart through their one shared callback.
	 */
	private static String TAG_ACTION = "action"; //$NON-NLS-1$

	private enum ConfigActionKind {
		ADD, DUPLICATE, REMOVE, EDIT
	}

	private TableViewer table;

	private Button addButton, dupButton, removeButton, editButton;

	private AppDescriptor app;

	/**
	 * Row last reported by the table's selection; it may be the AppDescriptor row, which is a
	 * Container but not a Configuration.
	 */
	private Container selectedConfig;

	private IConfigurationsHelper helper;
	private IAssetsHelper assetsHelper;

	public BuildConfigurationsPart(FormFactory factory,
			IConfigurationsHelper helper, IAssetsHelper assetsHelper) {

		super(factory.section(Messages.BuildConfigurationsPart_title,
				2, true, 0));

		this.helper = helper;
		this.assetsHelper = assetsHelper;

		table = factory
				.table(null, 1, SWT.NONE, new ConfigsContentProvider(),
						new ConfigLabelProvider());
				

		// Table selection calls configSelected with the selected Container; the method is named
		// here by string, so the name and this string must stay in step.
		FormFactory.bindSingleSelection(
				table,
				FormFactory.callback(this, "configSelected", Container.class)); //$NON-NLS-1$

		// A pressed button in the group is passed to configAction; the tags set below say which
		// action it stands for.
		FormFactory.bindSingleSelection(
				factory.buttonGroup(SWT.VERTICAL),
				FormFactory.callback(this, "configAction", Button.class)); //$NON-NLS-1$

		addButton = FormFactory.tag(TAG_ACTION, ConfigActionKind.ADD,
				factory.button(Messages.BuildConfigurationsPart_add));

		dupButton = FormFactory.tag(TAG_ACTION, ConfigActionKind.DUPLICATE,
				factory.button(Messages.BuildConfigurationsPart_dup));

		removeButton = FormFactory.tag(TAG_ACTION, ConfigActionKind.REMOVE,
				factory.button(Messages.BuildConfigurationsPart_remove));

		editButton = FormFactory.tag(TAG_ACTION, ConfigActionKind.EDIT,
				factory.button(Messages.BuildConfigurationsPart_edit));

		factory.done();

		factory.done();
	}

	@Override
	protected void doSetFormInput(Object input) {
		// Any other input, or a missing table, clears app and disables adding.
		if ((table != null) && (input instanceof AppDescriptor)) {
			app = (AppDescriptor) input;

			// Add is enabled only when the helper can build a create operation for this app;
			// enable disposes that operation at once.
			enable(addButton, helper.createConfiguration(app));

			// reconcile the configurations
			IUndoableOperation op = helper.reconcileConfigurations(app
					.getConfigurations());
			if (op != null) {
				execute(op);
			}

			// reconcile the assets of the app and of each configuration
			op = assetsHelper.reconcileAssets(app);
			if (op != null) {
				execute(op);
			}

			// Each configuration's assets are reconciled after the app's own, with one operation
			// per configuration.
			for (Configuration config : app.getConfigurations()) {
				op = assetsHelper.reconcileAssets(config);
				if (op != null) {
					execute(op);
				}
			}

			@SuppressWarnings("unchecked")
			Supplier<?> oldInput = (Supplier<?>) table.getInput();

			// For the same descriptor, the table is refreshed in place and the previous selection
			// is restored and revealed. For a new or first descriptor, the descriptor is wrapped
			// in the Supplier that getElements expects, and the descriptor row is selected.
			if ((oldInput != null) && (oldInput.get() == app)) {
				// save the selection across the refresh
				ISelection sel = table.getSelection();
				table.refresh();
				table.setSelection(sel, true);
			} else {
				// the table input is a supplier of the app descriptor
				table.setInput(Suppliers.ofInstance(app));
				
				table.setSelection(new StructuredSelection(app));
			}
		} else {
			addButton.setEnabled(false);
			app = null;
		}
	}

	void configSelected(Container config) {
		selectedConfig = config;

		// With no selection, every selection-dependent button is disabled.
		if (config == null) {
			dupButton.setEnabled(false);
			removeButton.setEnabled(false);
			editButton.setEnabled(false);
		} else {
			enable(dupButton, helper.copyConfiguration(config));

			// The descriptor row, whose EClass is neither Configuration nor a subtype, may be
			// duplicated but not removed or edited. This keeps the Configuration casts in
			// configAction valid.
			if (!AppDescriptorPackage.Literals.CONFIGURATION.isSuperTypeOf(config
					.eClass())) {
				removeButton.setEnabled(false);
				editButton.setEnabled(false);
			} else {
				enable(removeButton, helper.deleteConfiguration((Configuration) config));

				enable(editButton, helper.editConfiguration((Configuration) config));
			}
		}
	}

	/**
	 * The operation is built only to test whether the helper allows the action. A non-null
	 * operation enables the button and is disposed immediately; null disables it. configAction
	 * asks the helper for a fresh operation when the button is pressed.
	 */
	private void enable(Button b, IUndoableOperation op) {
		if (op != null) {
			b.setEnabled(true);
			op.dispose();
		} else {
			b.setEnabled(false);
		}
	}

	/**
	 * Remove and edit cast selectedConfig to Configuration; this relies on configSelected having
	 * disabled those buttons for the descriptor row.
	 */
	void configAction(Button b) {
		ConfigActionKind action = FormFactory.tag(TAG_ACTION, b,
				ConfigActionKind.class);

		switch (action) {
		case ADD:
			IOperationWithResult<? extends Configuration> addOp = helper
					.createConfiguration(app);

			addConfig(addOp);
			break;
		case DUPLICATE:
			IOperationWithResult<? extends Configuration> dupOp = helper.copyConfiguration(selectedConfig);

			addConfig(dupOp);
			break;
		case REMOVE:
			IOperationWithResult<Boolean> removeOp = helper
					.deleteConfiguration((Configuration) selectedConfig);

			removeConfig(removeOp);
			break;
		case EDIT:
			IUndoableOperation editOp = helper.editConfiguration((Configuration) selectedConfig);

			editConfig(editOp);
			break;
		}
	}

	/**
	 * The operation's result is the new configuration, which is added to the model before
	 * closeOperation. closeOperation sits in finally, so it runs even if adding throws. A null
	 * result adds nothing but still closes the operation.
	 */
	private void addConfig(IOperationWithResult<? extends Configuration> op) {
		Configuration config = openOperation(op);
		try {
			if (config != null) {
				addConfig(config);
			}
		} finally {
			closeOperation(true);
		}
	}

	/**
	 * Appends to the descriptor's list, refreshes, then selects and scrolls to the new row.
	 */
	private void addConfig(Configuration config) {
		app.getConfigurations().add(config);

		table.refresh();
		table.setSelection(new StructuredSelection(config));
		table.reveal(config);
	}

	/**
	 * The Boolean result says whether removal goes ahead; only then is selectedConfig taken out of
	 * the model and the selection cleared. closeOperation runs in every case once the operation is
	 * open.
	 */
	void removeConfig(IOperationWithResult<Boolean> op) {
		boolean removed = openOperation(op).booleanValue();
		try {
			if (removed) {
				app.getConfigurations().remove(selectedConfig);

				table.refresh();
				table.setSelection(StructuredSelection.EMPTY);
			}
		} finally {
			closeOperation(true);
		}
	}

	/**
	 * Unlike add and remove, closeOperation is called only when openOperation returns true. No
	 * model change is made here; the row is only refreshed and reselected.
	 */
	void editConfig(IUndoableOperation op) {
		if (openOperation(op)) {
			try {
				table.refresh();
				table.setSelection(new StructuredSelection(selectedConfig));
			} finally {
				closeOperation(true);
			}
		}
	}

	@SuppressWarnings("rawtypes")
	public Object getAdapter(Class adapter) {
		Object result;

		if (adapter == ISelectionProvider.class) {
			result = table;
		} else {
			result = Platform.getAdapterManager().getAdapter(this, adapter);
		}

		return result;
	}

	@Override
	public Predicate<? super ProblemManager.ProblemKey> getProblemFilter() {
		// exclude any problems on a container that are more properly associated
		// to the more specific page.
		Predicate<ProblemManager.ProblemKey> containerFeatureNotHandledElsewhere = Predicates
				.not(Predicates
						.or(select(AppDescriptorPackage.Literals.CONTAINER__APP_DESCRIPTION),
								select(AppDescriptorPackage.Literals.BASE_CONTAINER__APP_NAME),
								select(AppDescriptorPackage.Literals.CONTAINER__CATEGORY),
								select(AppDescriptorPackage.Literals.CONTAINER__PLATFORM_VERSION),
								select(AppDescriptorPackage.Literals.APP_DESCRIPTOR__AUTHOR_ID),
								select(AppDescriptorPackage.Literals.APP_DESCRIPTOR__AUTHOR_NAME),
								select(AppDescriptorPackage.Literals.APP_DESCRIPTOR__BUILD_ID),
								select(AppDescriptorPackage.Literals.APP_DESCRIPTOR__PACKAGE_NAME),
								select(AppDescriptorPackage.Literals.APP_DESCRIPTOR__PACKAGE_VERSION)));

		// Accepts every problem selected by CONFIGURATION. It also accepts CONTAINER problems that
		// match none of the features listed above.
		return Predicates
				.or(select(AppDescriptorPackage.Literals.CONFIGURATION),
						Predicates.and(
								select(AppDescriptorPackage.Literals.CONTAINER),
								containerFeatureNotHandledElsewhere));
	}

	/**
	 * Reads the Supplier set as table input in doSetFormInput, and also supplies name editing for
	 * the first column.
	 */
	private class ConfigsContentProvider implements
			IStructuredContentProvider, ITableEditingSupportProvider {

		public Object[] getElements(Object inputElement) {
			Object[] result;

			@SuppressWarnings("unchecked")
			AppDescriptor app = (inputElement instanceof Supplier<?>) ?
					((Supplier<AppDescriptor>) inputElement).get() : null;

			// Input that is not a Supplier, or a supplier that yields null, gives no rows.
			if (app == null) {
				result = new Object[0];
			} else {
				// Capacity is the configuration count plus one for the descriptor row; with
				// configurations c1 and c2 the rows are [app, c1, c2].
				List<Container> containers = new ArrayList<Container>(app
						.getConfigurations().size() + 1);
				containers.add(app);
				containers.addAll(app.getConfigurations());

				result = containers.toArray();
			}

			return result;
		}

		public EditingSupport createEditingSupport(TableViewer tableViewer,
				int columnIndex) {

			EditingSupport result = null;

			// Only column 0 gets name editing; other columns get null and cannot be edited.
			switch (columnIndex) {
			case 0:
				result = new ConfigNameEditingSupport(tableViewer);
				break;
			}

			return result;
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		public void dispose() {
		}
	}

	/**
	 * Edits configuration names in their cells. canEdit prepares the rename operation, which reads
	 * the new name from nameSupplier; setValue fills the supplier and then runs the operation.
	 */
	private class ConfigNameEditingSupport extends EditingSupport {
		private TextCellEditor cellEd;

		private MutableSupplier<String> nameSupplier = new MutableSupplier<String>();
		private IOperationWithResult<Boolean> setName;

		public ConfigNameEditingSupport(TableViewer tableViewer) {
			super(tableViewer);
		}

		TableViewer getTableViewer() {
			return (TableViewer) getViewer();
		}

		@Override
		protected CellEditor getCellEditor(Object element) {

			// One text editor is created lazily and reused for every row; rows that cannot be
			// edited, such as the descriptor row, get null.
			if (cellEd == null) {
				cellEd = new TextCellEditor(getTableViewer().getTable());
			}

			return canEdit(element) ? cellEd : null;
		}

		@Override
		protected boolean canEdit(Object element) {
			// Each call disposes the operation left by the previous call before building a new
			// one, so at most one pending rename is held.
			if (setName != null) {
				setName.dispose();
			}

			// Only Configuration rows can be renamed, and only when the helper returns an
			// operation.
			setName = (element instanceof Configuration) ? helper
					.setConfigurationName((Configuration) element, nameSupplier)
					: null;

			if (setName != null) {
				return true;
			}

			return false;
		}

		@Override
		protected Object getValue(Object element) {
			// Called only for Configuration rows, since canEdit rejects all other rows.
			return ((Configuration) element).getName();
		}

		@Override
		protected void setValue(Object element, Object value) {
			// Blank or unchanged names run no operation; setName is then kept for the next canEdit
			// to dispose.
			if ((!StringUtil.isBlank((String) value))
					&& !Objects.equal(value, getValue(element))) {
				Configuration config = (Configuration) element;

				nameSupplier.set((String) value);

				// setName is cleared once opened, so the next canEdit does not dispose it again.
				boolean updated = openOperation(setName).booleanValue();
				setName = null;

				try {
					if (updated) {
						// The name applied is read back from the supplier that was handed to the
						// operation, not taken from value.
						config.setName(nameSupplier.get());
						// Passing null properties redraws just this row.
						getTableViewer().update(element, null);
					}
				} finally {
					closeOperation(true);
				}
			}
		}
	}
}
