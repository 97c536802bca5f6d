/*
 * Shows a permissions section for the app descriptor held by a BBTBlockModel and keeps it in step
 * with that model. createContents must run before setInput, because setInput configures the part
 * that createContents builds. setInput then subscribes to descriptor changes and pushes the
 * current descriptor into the part, or null when the model reports that its file does not exist.
 */
package com.alrarix.tools.bbt.xml.ui.dialogs;

import com.google.common.base.Suppliers;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.forms.PermissionsPart;
import com.alrarix.tools.bbt.xml.internal.ui.util.FormFactory;
import com.alrarix.tools.utils.MethodBinding;
import com.alrarix.tools.utils.collect.Block;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ActionsBlock {

	private Block<AppDescriptor> appDescriptorHandler;

	private PermissionsPart part;
	
	private BBTBlockModel model;

	private Control control;


	public Control createContents(Composite parent) {
		FormFactory factory = FormFactory.on(parent);

		control = factory.composite(1);
		
		part = new PermissionsPart(factory, true);
		FormFactory.fill(part.getSection());

		factory.done();
		return control;
	}

	public Control getBlockControl() {
		return control;
	}

	/**
	 * The handler is removed from the previous model first, so that model stops driving this block
	 * once a new one is set.
	 */
	public void setInput(BBTBlockModel model) throws CoreException {
		if (this.model != null)
			this.model.removeAppDescriptorChangeHandler(getAppDescriptorHandler());

		this.model = model;

		part.setSDK(Suppliers.ofInstance(model.getSDK()));
		part.setProblemManager(model.getProblemManager());
		
		model.addAppDescriptorChangeHandler(getAppDescriptorHandler());
		handleNewDescriptor(model.exists() ? model.getAppDescriptor() : null);
	}
	void handleNewDescriptor(AppDescriptor app) {
		part.setFormInput(app);
	}


	/**
	 * The handler is created once and cached, so the object that setInput adds to one model is the
	 * same object it later removes from that model.
	 */
	private Block<AppDescriptor> getAppDescriptorHandler() {
		if (appDescriptorHandler == null)
			appDescriptorHandler = MethodBinding.bind(this, "handleNewDescriptor", AppDescriptor.class);
		return appDescriptorHandler;
	}

	public void dispose() {
	}

}
