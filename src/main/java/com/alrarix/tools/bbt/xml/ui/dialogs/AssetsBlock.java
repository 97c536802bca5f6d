/*
 * Lets the user pick either the whole app descriptor or one of its configurations from a combo,
 * and shows that container's assets in an AssetsPart. setInput wires the part to the model's
 * helpers and subscribes to descriptor changes. Each new descriptor rebuilds the combo and
 * reselects a container. Each combo selection updates the part and notifies registered listeners
 * with an empty event. createContents must run before setInput, and
 * setInitialConfigurationSelection only affects selections made by later descriptor loads.
 */
package com.alrarix.tools.bbt.xml.ui.dialogs;

import com.google.common.collect.Lists;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.Configuration;
import com.alrarix.tools.bbt.appdescriptor.Container;
import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.forms.AssetsPart;
import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.forms.ConfigLabelProvider;
import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.validation.ProblemDecorator;
import com.alrarix.tools.bbt.xml.internal.ui.util.FormFactory;
import com.alrarix.tools.utils.MethodBinding;
import com.alrarix.tools.utils.Reflector;
import com.alrarix.tools.utils.collect.Block;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Displays the configurations and assets of a BAR descriptor, with a combo
 * for choosing the configuration to show.
 */
public class AssetsBlock {

	private Block<AppDescriptor> appDescriptorHandler;

	private AssetsPart part;
	
	private BBTBlockModel model;

	private Control control;

	private ProblemDecorator.Delegator problemDecorator;

	/**
	 * This name is used only while the current selection is not a Configuration; any configuration
	 * the user has chosen takes priority over it.
	 */
	private String configNameToSelect;

	private ComboViewer configsCombo;

	/**
	 * This is the last container chosen in the combo and is null until the first selection;
	 * handleNewDescriptor reads it to keep the same row selected after the descriptor is reloaded.
	 */
	private Container selectedContainer;

	/**
	 * The list is copy-on-write, so a listener can add or remove listeners during notifyListeners
	 * without disturbing the loop.
	 */
	private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();

	public Control createContents(Composite parent) {
		FormFactory factory = FormFactory.on(parent);

		problemDecorator = new ProblemDecorator.Delegator();
		factory.setLabelDecorator(problemDecorator);

		control = factory.composite(2);
		factory.label(Messages.AssetsBlock_configsLabel);
		configsCombo = factory.combo(Collections.<Container>emptyList(), true, new ConfigLabelProvider());
		part = new AssetsPart(factory, true);
		FormFactory.span(2, FormFactory.fill(part.getSection()));

		// Each single-selection change in the combo is routed to configSelected by name.
		FormFactory.bindSingleSelection(configsCombo,
				FormFactory.callback(this, "configSelected", Container.class)); //$NON-NLS-1$

		factory.done();
		return control;
	}

	public Control getBlockControl() {
		return control;
	}

	/**
	 * As in the other blocks, the old model loses this handler before the new model receives it,
	 * so only one model feeds handleNewDescriptor.
	 */
	public void setInput(BBTBlockModel model) throws CoreException {
		if (this.model != null)
			this.model.removeAppDescriptorChangeHandler(getAppDescriptorHandler());

		this.model = model;

		part.setProblemManager(model.getProblemManager());
		part.setPathResolver(model.getPathResolver());
		part.setAssetsHelper(model.getAssetsHelper());

		model.addAppDescriptorChangeHandler(getAppDescriptorHandler());
		handleNewDescriptor(model.exists() ? model.getAppDescriptor() : null);
	}

	public void setInitialConfigurationSelection(String configName) {
		configNameToSelect = configName;
	}

	/**
	 * Returns null unless the selected row is a Configuration, for example when the descriptor row
	 * is selected or nothing has been selected yet.
	 */
	public String getSelectedConfigurationName() {
		Configuration config = Reflector.tryCast(selectedContainer, Configuration.class);
		
		return config == null ? null : config.getName();
	}

	public void dispose() {
		part.dispose();
	}

	public void addListener(Listener listener) {
		// addIfAbsent keeps a listener that is added twice from being notified twice per event.
		listeners.addIfAbsent(listener);
	}

	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	private void notifyListeners() {
		Event event = new Event();
		for (Listener next : listeners) {
			next.handleEvent(event);
		}
	}
	void configSelected(Container config) {
		selectedContainer = config;
		part.setConfiguration(config);

		// Listeners are notified only after selectedContainer is set, so a listener that calls
		// getSelectedConfigurationName sees the new choice.
		notifyListeners();
	}

	void handleNewDescriptor(AppDescriptor app) {
		// With no descriptor, the combo is emptied and the part is cleared, while
		// selectedContainer keeps its old value for the next load.
		if (app == null) {
			configsCombo.setInput(Collections.EMPTY_LIST);
			part.setFormInput(null);
		} else {
			// If the descriptor row was selected before, it stays selected. Otherwise the
			// previously selected configuration's name wins over the initial name. For example,
			// with "debug" selected before a reload, the new descriptor's "debug" configuration is
			// selected, and if there is none the lookup yields null and the descriptor row is
			// chosen.
			boolean selectApp = selectedContainer instanceof AppDescriptor;
			String configNameToSelect = selectedContainer instanceof Configuration ?
					((Configuration)selectedContainer).getName() :
						this.configNameToSelect;
					problemDecorator.setDelegate(
							model.getProblemManager().getProblemDecorator());

					// The descriptor comes first, followed by its configurations in their own
					// order, so n configurations give n+1 combo rows.
					List<Container> configs = Lists.newArrayListWithCapacity(app.getConfigurations().size() + 1);
					configs.add(app);
					configs.addAll(app.getConfigurations());

					configsCombo.setInput(configs);
					
					part.setFormInput(app);
					
					Container toSelect = !selectApp && configNameToSelect != null ?
							app.getConfigurationByName(configNameToSelect) :
								app;
							if (toSelect == null)
								toSelect = app;

							configsCombo.setSelection(new StructuredSelection(toSelect));
		}
	}

	private Block<AppDescriptor> getAppDescriptorHandler() {
		if (appDescriptorHandler == null)
			appDescriptorHandler = MethodBinding.bind(this, "handleNewDescriptor", AppDescriptor.class);
		return appDescriptorHandler;
	}


}
