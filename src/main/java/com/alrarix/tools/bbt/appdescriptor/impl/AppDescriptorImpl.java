package com.alrarix.tools.bbt.appdescriptor.impl;

import static com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage.APP_DESCRIPTOR__AUTHOR_ID;
import static com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage.APP_DESCRIPTOR__AUTHOR_NAME;
import static com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage.APP_DESCRIPTOR__BUILD_ID;
import static com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage.APP_DESCRIPTOR__BUILD_ID_FILE;
import static com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage.APP_DESCRIPTOR__CONFIGURATIONS;
import static com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage.APP_DESCRIPTOR__COPYRIGHT;
import static com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage.APP_DESCRIPTOR__ENTRY_POINTS;
import static com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage.APP_DESCRIPTOR__PACKAGE_ID;
import static com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage.APP_DESCRIPTOR__PACKAGE_LOCALE;
import static com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage.APP_DESCRIPTOR__PACKAGE_NAME;
import static com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage.APP_DESCRIPTOR__PACKAGE_VERSION;
import static com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage.CONFIGURATION__APP;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Objects;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.ECollections;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EDataTypeUniqueEList;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.EObjectContainmentWithInverseEList;
import org.eclipse.emf.ecore.util.InternalEList;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.appdescriptor.Configuration;
import com.alrarix.tools.bbt.appdescriptor.EntryPoint;
import com.alrarix.tools.bbt.appdescriptor.util.PathResolver;

/**
 * The application descriptor.
 */
public class AppDescriptorImpl extends ContainerImpl implements AppDescriptor {

	/**
	 * The value unsetBuildID restores. With it, getBuildID returns 0 both for an unset ID and for
	 * an explicit 0, and only isSetBuildID tells them apart.
	 */
	protected static final int BUILD_ID_EDEFAULT = 0;

	/**
	 * The list fields stay null until their getter first runs, and eIsSet reads the fields
	 * directly so that asking about an untouched list does not create it.
	 */
	protected EList<Configuration> configurations;

	protected EList<EntryPoint> entryPoints;

	protected String packageName;

	protected String packageID;

	protected String packageVersion;

	protected EList<String> packageLocale;

	protected String copyright;

	protected int buildID = BUILD_ID_EDEFAULT;

	/**
	 * buildIDESet and buildIDFileESet record whether a value was given, independent of the value
	 * itself: setBuildID(0) leaves the value at 0 but turns the flag to true.
	 */
	protected boolean buildIDESet;

	protected String buildIDFile;

	protected boolean buildIDFileESet;

	protected String authorName;

	protected String authorID;

	/**
	 * Protected: instances are made through the factory.
	 */
	protected AppDescriptorImpl() {
	}

	@Override
	protected EClass eStaticClass() {
		return AppDescriptorPackage.Literals.APP_DESCRIPTOR;
	}

	@Override
	public EList<Configuration> getConfigurations() {
		if (configurations == null) {
			// A containment list with an inverse. Adding a configuration also sets its APP
			// reference to this descriptor and takes it out of any former container, and removing
			// it clears APP.
			configurations = new EObjectContainmentWithInverseEList<Configuration>(Configuration.class, this,
					APP_DESCRIPTOR__CONFIGURATIONS, CONFIGURATION__APP);
		}
		return configurations;
	}

	@Override
	public EList<EntryPoint> getEntryPoints() {
		if (entryPoints == null) {
			// Entry points are contained without an inverse reference, so an entry point's only
			// link back is its EMF container.
			entryPoints = new EObjectContainmentEList<EntryPoint>(EntryPoint.class, this, APP_DESCRIPTOR__ENTRY_POINTS);
		}
		return entryPoints;
	}

	@Override
	public String getPackageName() {
		return packageName;
	}

	@Override
	public void setPackageName(String newPackageName) {
		String oldPackageName = packageName;
		packageName = newPackageName;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, APP_DESCRIPTOR__PACKAGE_NAME, oldPackageName,
					packageName));
	}

	@Override
	public String getPackageID() {
		return packageID;
	}

	@Override
	public void setPackageID(String newPackageID) {
		String oldPackageID = packageID;
		packageID = newPackageID;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, APP_DESCRIPTOR__PACKAGE_ID, oldPackageID, packageID));
	}

	@Override
	public String getPackageVersion() {
		return packageVersion;
	}

	@Override
	public void setPackageVersion(String newPackageVersion) {
		String oldPackageVersion = packageVersion;
		packageVersion = newPackageVersion;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, APP_DESCRIPTOR__PACKAGE_VERSION, oldPackageVersion,
					packageVersion));
	}

	@Override
	public EList<String> getPackageLocale() {
		if (packageLocale == null) {
			// A unique data-type list: adding a locale already present is refused, so each locale
			// appears once.
			packageLocale = new EDataTypeUniqueEList<String>(String.class, this, APP_DESCRIPTOR__PACKAGE_LOCALE);
		}
		return packageLocale;
	}

	private void setCopyright(String newCopyright) {
		String oldCopyright = copyright;
		copyright = newCopyright;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, APP_DESCRIPTOR__COPYRIGHT, oldCopyright, copyright));
	}

	@Override
	public int getBuildID() {
		return buildID;
	}

	@Override
	public void setBuildID(int newBuildID) {
		int oldBuildID = buildID;
		buildID = newBuildID;
		boolean oldBuildIDESet = buildIDESet;
		// The flag is set before notifying, and the notification carries whether the feature was
		// unset before, so listeners can tell a first assignment from a change.
		buildIDESet = true;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, APP_DESCRIPTOR__BUILD_ID, oldBuildID, buildID,
					!oldBuildIDESet));
	}

	@Override
	public void unsetBuildID() {
		int oldBuildID = buildID;
		boolean oldBuildIDESet = buildIDESet;
		// Value and flag are reset together, and the UNSET notification reports the old value and
		// whether it had been set, even when it was already unset.
		buildID = BUILD_ID_EDEFAULT;
		buildIDESet = false;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, APP_DESCRIPTOR__BUILD_ID, oldBuildID,
					BUILD_ID_EDEFAULT, oldBuildIDESet));
	}

	@Override
	public boolean isSetBuildID() {
		return buildIDESet;
	}

	@Override
	public String getBuildIDFile() {
		return buildIDFile;
	}

	@Override
	public void setBuildIDFile(String newBuildIDFile) {
		String oldBuildIDFile = buildIDFile;
		buildIDFile = newBuildIDFile;
		boolean oldBuildIDFileESet = buildIDFileESet;
		buildIDFileESet = true;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, APP_DESCRIPTOR__BUILD_ID_FILE, oldBuildIDFile,
					buildIDFile, !oldBuildIDFileESet));
	}

	@Override
	public void unsetBuildIDFile() {
		String oldBuildIDFile = buildIDFile;
		boolean oldBuildIDFileESet = buildIDFileESet;
		// Same pattern as unsetBuildID: the path goes back to null, the flag to false, and the
		// notification reports whether a path had been set.
		buildIDFile = null;
		buildIDFileESet = false;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, APP_DESCRIPTOR__BUILD_ID_FILE, oldBuildIDFile,
					null, oldBuildIDFileESet));
	}

	@Override
	public boolean isSetBuildIDFile() {
		return buildIDFileESet;
	}

	@Override
	public String getAuthorName() {
		return authorName;
	}

	@Override
	public void setAuthorName(String newAuthorName) {
		String oldAuthorName = authorName;
		authorName = newAuthorName;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, APP_DESCRIPTOR__AUTHOR_NAME, oldAuthorName,
					authorName));
	}

	@Override
	public String getAuthorID() {
		return authorID;
	}

	@Override
	public void setAuthorID(String newAuthorID) {
		String oldAuthorID = authorID;
		authorID = newAuthorID;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, APP_DESCRIPTOR__AUTHOR_ID, oldAuthorID, authorID));
	}

	@Override
	public Configuration getConfigurationByName(String name) {
		// Linear search in list order, where the first configuration whose name equals the
		// argument wins; Objects.equals lets a null argument match a configuration without a name.
		for (Configuration next : getConfigurations()) {
			if (Objects.equals(name, next.getName())) {
				return next;
			}
		}
		return null;
	}

	@Override
	public int getBuildID(PathResolver resolver) throws IOException {
		// The file is read whenever its flag is set, whatever the stored number. With no file set,
		// the plain value is returned, which is 0 if it was never set.
		if (!isSetBuildIDFile()) {
			return getBuildID();
		}
		// The resolver turns the stored path into a file system path, and the whole file is read,
		// decoded as UTF-8 and trimmed. A file holding 42 followed by a newline therefore gives
		// 42, while empty or non-numeric content throws NumberFormatException.
		byte[] content = Files.readAllBytes(Paths.get(resolver.resolve(this, getBuildIDFile())));
		return Integer.parseInt(new String(content, StandardCharsets.UTF_8).trim());
	}

	@Override
	@SuppressWarnings("unchecked")
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
		case APP_DESCRIPTOR__CONFIGURATIONS:
			// Reached when a configuration's APP reference is set from its side. basicAdd adds the
			// configuration to the list without updating the other end again.
			return ((InternalEList<InternalEObject>) (InternalEList<?>) getConfigurations()).basicAdd(otherEnd, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
		// Both containment lists appear here because moving a configuration or entry point to
		// another container removes it from this one through this method; basicRemove skips the
		// inverse update.
		case APP_DESCRIPTOR__CONFIGURATIONS: return ((InternalEList<?>) getConfigurations()).basicRemove(otherEnd, msgs);
		case APP_DESCRIPTOR__ENTRY_POINTS: return ((InternalEList<?>) getEntryPoints()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
		case APP_DESCRIPTOR__CONFIGURATIONS: return getConfigurations();
		case APP_DESCRIPTOR__ENTRY_POINTS: return getEntryPoints();
		case APP_DESCRIPTOR__PACKAGE_NAME: return getPackageName();
		case APP_DESCRIPTOR__PACKAGE_ID: return getPackageID();
		case APP_DESCRIPTOR__PACKAGE_VERSION: return getPackageVersion();
		case APP_DESCRIPTOR__PACKAGE_LOCALE: return getPackageLocale();
		case APP_DESCRIPTOR__COPYRIGHT: return copyright;
		case APP_DESCRIPTOR__BUILD_ID: return getBuildID();
		case APP_DESCRIPTOR__BUILD_ID_FILE: return getBuildIDFile();
		case APP_DESCRIPTOR__AUTHOR_NAME: return getAuthorName();
		case APP_DESCRIPTOR__AUTHOR_ID: return getAuthorID();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
		case APP_DESCRIPTOR__CONFIGURATIONS:
			// List features are replaced wholesale: ECollections.setEList makes the list equal to
			// the given one in content and order, moving, adding and removing elements as needed.
			ECollections.setEList(getConfigurations(), (List<Configuration>) newValue);
			return;
		case APP_DESCRIPTOR__ENTRY_POINTS: ECollections.setEList(getEntryPoints(), (List<EntryPoint>) newValue); return;
		case APP_DESCRIPTOR__PACKAGE_NAME: setPackageName((String) newValue); return;
		case APP_DESCRIPTOR__PACKAGE_ID: setPackageID((String) newValue); return;
		case APP_DESCRIPTOR__PACKAGE_VERSION: setPackageVersion((String) newValue); return;
		case APP_DESCRIPTOR__PACKAGE_LOCALE: ECollections.setEList(getPackageLocale(), (List<String>) newValue); return;
		case APP_DESCRIPTOR__COPYRIGHT: setCopyright((String) newValue); return;
		// The Integer cast unboxes, so a null value throws NullPointerException. Setting goes
		// through setBuildID and so also marks the ID as set.
		case APP_DESCRIPTOR__BUILD_ID: setBuildID((Integer) newValue); return;
		case APP_DESCRIPTOR__BUILD_ID_FILE: setBuildIDFile((String) newValue); return;
		case APP_DESCRIPTOR__AUTHOR_NAME: setAuthorName((String) newValue); return;
		case APP_DESCRIPTOR__AUTHOR_ID: setAuthorID((String) newValue); return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
		// Unsetting a containment list clears it, so the removed configurations or entry points
		// lose their container.
		case APP_DESCRIPTOR__CONFIGURATIONS: getConfigurations().clear(); return;
		case APP_DESCRIPTOR__ENTRY_POINTS: getEntryPoints().clear(); return;
		case APP_DESCRIPTOR__PACKAGE_NAME: setPackageName(null); return;
		case APP_DESCRIPTOR__PACKAGE_ID: setPackageID(null); return;
		case APP_DESCRIPTOR__PACKAGE_VERSION: setPackageVersion(null); return;
		case APP_DESCRIPTOR__PACKAGE_LOCALE: getPackageLocale().clear(); return;
		case APP_DESCRIPTOR__COPYRIGHT: setCopyright(null); return;
		// The unsettable features use their unset methods, which clear the flag as well as the
		// value; the other attributes are reset to null through their setters.
		case APP_DESCRIPTOR__BUILD_ID: unsetBuildID(); return;
		case APP_DESCRIPTOR__BUILD_ID_FILE: unsetBuildIDFile(); return;
		case APP_DESCRIPTOR__AUTHOR_NAME: setAuthorName(null); return;
		case APP_DESCRIPTOR__AUTHOR_ID: setAuthorID(null); return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
		// Lists count as set only when non-empty, and testing the field for null avoids creating
		// the list through its getter. The unsettable features report their flags, not their
		// values.
		case APP_DESCRIPTOR__CONFIGURATIONS: return configurations != null && !configurations.isEmpty();
		case APP_DESCRIPTOR__ENTRY_POINTS: return entryPoints != null && !entryPoints.isEmpty();
		case APP_DESCRIPTOR__PACKAGE_NAME: return packageName != null;
		case APP_DESCRIPTOR__PACKAGE_ID: return packageID != null;
		case APP_DESCRIPTOR__PACKAGE_VERSION: return packageVersion != null;
		case APP_DESCRIPTOR__PACKAGE_LOCALE: return packageLocale != null && !packageLocale.isEmpty();
		case APP_DESCRIPTOR__COPYRIGHT: return copyright != null;
		case APP_DESCRIPTOR__BUILD_ID: return isSetBuildID();
		case APP_DESCRIPTOR__BUILD_ID_FILE: return isSetBuildIDFile();
		case APP_DESCRIPTOR__AUTHOR_NAME: return authorName != null;
		case APP_DESCRIPTOR__AUTHOR_ID: return authorID != null;
		}
		return super.eIsSet(featureID);
	}
}
