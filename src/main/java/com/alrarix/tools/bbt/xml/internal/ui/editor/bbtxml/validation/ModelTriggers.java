/*
 * Keeps an edited model tidy by removing Localized objects once they hold no value. setModel
 * subscribes through NotificationBroker to notifications from LOCALIZED objects and replaces any
 * earlier subscription. Each notification runs handleLocalized between EditRecorder.beginTriggers
 * and endTriggers.
 */
package com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.validation;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.appdescriptor.ImageList;
import com.alrarix.tools.bbt.appdescriptor.Localized;
import com.alrarix.tools.ide.emf.edit.util.EditRecorder;
import com.alrarix.tools.ide.emf.edit.util.NotificationBroker;
import com.alrarix.tools.utils.MethodBinding;
import com.alrarix.tools.utils.StringUtil;
import com.alrarix.tools.utils.collect.Block;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Editing triggers on the model.
 */
public class ModelTriggers {

	private EObject model;
	private NotificationBroker.Registration brokerReg;

	public void setModel(EObject model) {
		// Setting the same model again does nothing, so the handler is never registered twice.
		if (this.model != model) {
			if (brokerReg != null) {
				// Drops the old model's subscription before switching, so its changes stop
				// reaching the handler.
				brokerReg.unregister();
			}

			this.model = model;

			if (model != null) {
				brokerReg = NotificationBroker.on(model)
						.register(bind("handleLocalized"),
								AppDescriptorPackage.Literals.LOCALIZED)
						.register();
			}
		}
	}

	private Block<Notification> bind(String methodName) {
		// The handler is found by name and parameter type, so renaming handleLocalized or changing
		// its signature breaks this binding.
		final Block<Notification> delegate = MethodBinding.bind(
				this, methodName, Notification.class);

		return new Block<Notification>() {
			@Override
			public void apply(Notification input) {
				EditRecorder.beginTriggers(input);
				try {
					delegate.apply(input);
				} finally {
					EditRecorder.endTriggers(input);
				}
			}
		};
	}

	/**
	 * On change of a localized value, removes it once it is empty, together
	 * with its image list if it was the only image there.
	 * 
	 * @param notification
	 *            the change notification
	 */
	void handleLocalized(Notification notification) {
		// The cast holds because the handler is registered only for LOCALIZED notifiers.
		Localized localized = (Localized) notification.getNotifier();
		if (StringUtil.isBlank(localized.getDefaultValue())
				&& localized.getValues().isEmpty()) {
			if (localized.eContainmentFeature() == AppDescriptorPackage.Literals.IMAGE_LIST__IMAGES) {
				ImageList imageList = (ImageList) localized.eContainer();
				// If the emptied value is the list's only image, the whole ImageList is removed
				// rather than left empty; with two images, only the emptied one goes.
				if (imageList.getImages().size() == 1
						&& imageList.getImages().get(0) == localized) {
					EcoreUtil.remove(localized.eContainer());
				} else {
					EcoreUtil.remove(localized);
				}
			} else {
				EcoreUtil.remove(localized);
			}
		}
	}
}
