/*
 * Form section that edits an app descriptor's package name, version and build number through three
 * bound text fields. Typed text flows through valueChanged into the model. Broker notifications
 * about the build ID and the build ID file flow back into the build field on the display thread.
 * Until doSetFormInput receives an AppDescriptor, app stays null and edits are ignored. Each new
 * input, and dispose, drops the previous notification registration. presentProblems routes
 * validation problems for the three features that getProblemFilter selects to their matching
 * fields.
 */
package com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.forms;

import static com.alrarix.tools.bbt.xml.internal.ui.util.FormFactory.bind;
import static com.alrarix.tools.bbt.xml.internal.ui.util.FormFactory.callback;
import static com.alrarix.tools.bbt.xml.internal.ui.util.FormFactory.predicate;
import static com.alrarix.tools.bbt.xml.internal.ui.util.FormFactory.tooltip;
import static com.alrarix.tools.bbt.xml.internal.ui.util.FormFactory.verify;

import com.google.common.base.Predicate;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.validation.ProblemManager;
import com.alrarix.tools.bbt.xml.internal.ui.util.FormFactory;
import com.alrarix.tools.ide.emf.edit.util.NotificationBroker;
import com.alrarix.tools.utils.StringUtil;
import com.alrarix.tools.utils.ui.core.DisplayUtil;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.swt.widgets.Text;

/**
 * Package info.
 */
public class PackageInfoPart extends BBTSectionPart {
	private Text packageName, packageVersion, buildNumber;
	private AppDescriptor app;
	private NotificationBroker.Registration reg;
	
	public PackageInfoPart(FormFactory factory) {
		// setup UI
		super(factory.section(Messages.GeneralPage_pkgInfoSection, 0));
		factory.label(Messages.PackageInfoPart_id);
		packageName = bind(tooltip(factory.text(), Messages.PackageInfoPart_idTip), 
			callback(this, "valueChanged", AppDescriptorPackage.Literals.APP_DESCRIPTOR__PACKAGE_NAME, String.class));
		factory.label(Messages.PackageInfoPart_version);
		packageVersion = bind(tooltip(factory.text(), Messages.PackageInfoPart_versionTip), 
			callback(this, "valueChanged", AppDescriptorPackage.Literals.APP_DESCRIPTOR__PACKAGE_VERSION, String.class));
		factory.label(Messages.PackageInfoPart_build);
		buildNumber = bind(tooltip(factory.text(), Messages.PackageInfoPart_buildTip), 
			callback(this, "valueChanged", AppDescriptorPackage.Literals.APP_DESCRIPTOR__BUILD_ID, String.class));
		// The build field's input is checked with verifyBuildNumber, which accepts only digit
		// characters.
		verify(buildNumber, predicate(this, "verifyBuildNumber", String.class));
		factory.done();
	}
	
	@Override
	public void dispose() {
		// Unregistering stops broker callbacks that would touch widgets after the part is gone.
		if (reg != null) {
			reg.unregister();
			reg = null;
		}
		super.dispose();
	}

	@Override
	protected void doSetFormInput(Object input) {
		// Dropping the old registration first keeps listeners for an earlier descriptor from
		// updating the fields after the input changes.
		if (reg != null) {
			reg.unregister();
			reg = null;
		}
		// Input that is not an AppDescriptor leaves app and the fields as they were, with no
		// listener registered.
		if (packageName != null && input instanceof AppDescriptor) {
			// get app descriptor
			app = (AppDescriptor) input;
			// update UI
			packageName.setText(StringUtil.safeBlank(app.getPackageName()));
			packageVersion.setText(StringUtil.safeBlank(app.getPackageVersion()));
			if (app.isSetBuildID()) 
				buildNumber.setText(StringUtil.safeBlank(Integer.toString(app.getBuildID())));
			else 
				buildNumber.setText("");
			// The build field stays disabled while a build ID file is set; buildIDFileChanged
			// keeps this in step afterwards.
			buildNumber.setEnabled(!app.isSetBuildIDFile());
			// listen for build id file changing
			reg = NotificationBroker.on(app)
				.register(callback(this, "buildIDFileChanged", Notification.class), AppDescriptorPackage.Literals.APP_DESCRIPTOR__BUILD_ID_FILE)
				.add(callback(this, "buildIDChanged", Notification.class), AppDescriptorPackage.Literals.APP_DESCRIPTOR__BUILD_ID)
			.register();
		}
	}

	void valueChanged(EStructuralFeature property, String text) {
		// update property
		if (app != null && !isUpdatingUI()) {
			switch (property.getFeatureID()) {
			case AppDescriptorPackage.APP_DESCRIPTOR__BUILD_ID:
				// blank build number removes it
				if (StringUtil.isBlank(text))
					app.eUnset(property);
				else {
					// must be integer, ignore if not
					try {
						// For example, "42" stores 42. "4x", or a value past int range such as
						// "99999999999", throws NumberFormatException and leaves the model
						// unchanged.
						int buildID = Integer.valueOf(text);
						app.eSet(property, buildID);
					}
					catch (NumberFormatException e) {
						break;
					}
				}
				break;
			default:
				// Package name and version store the raw text, blanks included.
				app.eSet(property, text);
			}
		}
	}
	
	void buildIDFileChanged(Notification notification) {
		if (buildNumber != null)
			DisplayUtil.run(buildNumber, new Runnable() { public void run() {
				// update UI
				buildNumber.setEnabled(!app.isSetBuildIDFile());
				// A disabled field is cleared; a re-enabled one shows the current build ID, or
				// nothing if it is unset.
				if (!buildNumber.isEnabled())
					buildNumber.setText("");
				else
					buildNumber.setText(app.isSetBuildID() ? Integer.toString(app.getBuildID()) : "");
			}});
	}
	
	void buildIDChanged(Notification notification) {
		if (buildNumber != null) 
			DisplayUtil.run(buildNumber, new Runnable() { public void run() {
				// if not using build file, update property in UI
				if (!app.isSetBuildIDFile()) {
					String val = app.isSetBuildID() ? Integer.toString(app.getBuildID()) : 
						"";
					// Comparing first avoids rewriting the field when it already shows the model's
					// value.
					if (!val.equals(buildNumber.getText()))
						buildNumber.setText(val);
				}
			}});
	}

	public boolean verifyBuildNumber(String val) {
		boolean vfy = true;
		// The loop stops at the first non-digit, so "12a" returns false. An empty string returns
		// true, which lets the field be cleared so that valueChanged unsets the build ID.
		for (int i=0, len=val.length(); vfy && i < len; i++)
			vfy = Character.isDigit(val.charAt(i));
		return vfy;
	}
	
	@Override
	public Predicate<? super ProblemManager.ProblemKey> getProblemFilter() {
		return select(AppDescriptorPackage.Literals.APP_DESCRIPTOR__PACKAGE_NAME, AppDescriptorPackage.Literals.APP_DESCRIPTOR__PACKAGE_VERSION, AppDescriptorPackage.Literals.APP_DESCRIPTOR__BUILD_ID);
	}

	@Override
	public void presentProblems(ProblemManager manager, Iterable<? extends ProblemManager.ProblemKey> keys) {
		for (ProblemManager.ProblemKey key : keys) {
			// Only features of the AppDescriptor class are matched; keys for any other class are
			// skipped.
			switch (key.getFeature().getEContainingClass().getClassifierID()) {
			case AppDescriptorPackage.APP_DESCRIPTOR:
				switch (key.getFeature().getFeatureID()) {
				case AppDescriptorPackage.APP_DESCRIPTOR__PACKAGE_NAME:
					addMessages(manager, key, packageName);
					break;
				case AppDescriptorPackage.APP_DESCRIPTOR__PACKAGE_VERSION:
					addMessages(manager, key, packageVersion);
					break;
				case AppDescriptorPackage.APP_DESCRIPTOR__BUILD_ID:
					addMessages(manager, key, buildNumber);
					break;
				}
				break;
			}
		}
	}
}
