/*
 * Holds the features shared by an application and its entry points: single contained objects such
 * as the name, icons, splash screen and initial window, contained lists of environment variables
 * and actions, argument strings and three text settings. Single containments all go through
 * setContained, which detaches the old child, attaches the new one and dispatches one batch of
 * notifications built by basicSet; eInverseRemove lets a child that moves elsewhere clear the
 * matching field here. getSplashScreens and setSplashScreens convert between a list of paths and
 * the single colon-separated text kept per language in the splashScreen Localized. Reflective
 * eGet, eSet, eUnset and eIsSet route by feature ID and are the only way to reach arguments,
 * entryPointType and publisher.
 */
package com.alrarix.tools.bbt.appdescriptor.impl;

import static com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage.BASE_CONTAINER__ACTIONS;
import static com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage.BASE_CONTAINER__APP_NAME;
import static com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage.BASE_CONTAINER__ARGUMENTS;
import static com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage.BASE_CONTAINER__CASCADES_THEME;
import static com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage.BASE_CONTAINER__ENTRY_POINT_TYPE;
import static com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage.BASE_CONTAINER__ENVIRONMENT;
import static com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage.BASE_CONTAINER__ICON_LIST;
import static com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage.BASE_CONTAINER__INITIAL_WINDOW;
import static com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage.BASE_CONTAINER__PUBLISHER;
import static com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage.BASE_CONTAINER__SPLASH_SCREEN;
import static com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage.BASE_CONTAINER__SPLASH_SCREEN_LIST;

import java.util.List;
import java.util.Objects;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.ECollections;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;
import org.eclipse.emf.ecore.util.EDataTypeEList;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.InternalEList;

import com.alrarix.tools.bbt.appdescriptor.Action;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorFactory;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.appdescriptor.BaseContainer;
import com.alrarix.tools.bbt.appdescriptor.IconList;
import com.alrarix.tools.bbt.appdescriptor.InitialWindow;
import com.alrarix.tools.bbt.appdescriptor.Localized;
import com.alrarix.tools.bbt.appdescriptor.SplashScreenList;
import com.alrarix.tools.bbt.appdescriptor.Variable;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;

/**
 * What the application and its entry points have in common.
 */
public abstract class BaseContainerImpl extends MinimalEObjectImpl.Container implements BaseContainer {

	/** Separates the paths in the legacy splash screen text. */
	private static final char SPLASH_SCREEN_SEPARATOR = ':';

	/**
	 * In this class each single-containment field is written only by basicSet, so every change
	 * comes with a notification and keeps the child's container in step.
	 */
	protected Localized appName;

	protected IconList iconList;

	protected Localized splashScreen;

	protected SplashScreenList splashScreenList;

	protected InitialWindow initialWindow;

	/**
	 * The lists are created on first access and stay null until then; eIsSet treats a null list
	 * like an empty one.
	 */
	protected EList<Variable> environment;

	protected EList<Action> actions;

	protected EList<String> arguments;

	protected String cascadesTheme;

	protected String entryPointType;

	protected String publisher;

	protected BaseContainerImpl() {
	}

	@Override
	protected EClass eStaticClass() {
		return AppDescriptorPackage.Literals.BASE_CONTAINER;
	}

	@Override
	public Localized getAppName() {
		return appName;
	}

	@Override
	public void setAppName(Localized newAppName) {
		// Like the other single-containment setters, passes the current field so setContained can
		// detach the old child.
		setContained(BASE_CONTAINER__APP_NAME, appName, newAppName);
	}

	@Override
	public IconList getIconList() {
		return iconList;
	}

	@Override
	public void setIconList(IconList newIconList) {
		setContained(BASE_CONTAINER__ICON_LIST, iconList, newIconList);
	}

	@Override
	public Localized getSplashScreen() {
		return splashScreen;
	}

	@Override
	public void setSplashScreen(Localized newSplashScreen) {
		setContained(BASE_CONTAINER__SPLASH_SCREEN, splashScreen, newSplashScreen);
	}

	@Override
	public SplashScreenList getSplashScreenList() {
		return splashScreenList;
	}

	@Override
	public void setSplashScreenList(SplashScreenList newSplashScreenList) {
		setContained(BASE_CONTAINER__SPLASH_SCREEN_LIST, splashScreenList, newSplashScreenList);
	}

	@Override
	public InitialWindow getInitialWindow() {
		return initialWindow;
	}

	@Override
	public void setInitialWindow(InitialWindow newInitialWindow) {
		setContained(BASE_CONTAINER__INITIAL_WINDOW, initialWindow, newInitialWindow);
	}

	@Override
	public EList<Variable> getEnvironment() {
		if (environment == null) {
			// A containment list: adding a Variable makes this object its container and takes it
			// out of any previous one.
			environment = new EObjectContainmentEList<Variable>(Variable.class, this, BASE_CONTAINER__ENVIRONMENT);
		}
		return environment;
	}

	@Override
	public EList<Action> getActions() {
		if (actions == null) {
			actions = new EObjectContainmentEList<Action>(Action.class, this, BASE_CONTAINER__ACTIONS);
		}
		return actions;
	}

	/** @return the command-line arguments */
	private EList<String> getArguments() {
		// Private, so outside callers reach this list only through eGet and eSet with
		// BASE_CONTAINER__ARGUMENTS.
		if (arguments == null) {
			arguments = new EDataTypeEList<String>(String.class, this, BASE_CONTAINER__ARGUMENTS);
		}
		return arguments;
	}

	@Override
	public String getCascadesTheme() {
		return cascadesTheme;
	}

	@Override
	public void setCascadesTheme(String newCascadesTheme) {
		String oldCascadesTheme = cascadesTheme;
		cascadesTheme = newCascadesTheme;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, BASE_CONTAINER__CASCADES_THEME, oldCascadesTheme,
					cascadesTheme));
	}

	/**
	 * Private, so entryPointType and publisher change only through eSet and eUnset; both notify
	 * like the public setters.
	 */
	private void setEntryPointType(String newEntryPointType) {
		String oldEntryPointType = entryPointType;
		entryPointType = newEntryPointType;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, BASE_CONTAINER__ENTRY_POINT_TYPE, oldEntryPointType,
					entryPointType));
	}

	private void setPublisher(String newPublisher) {
		String oldPublisher = publisher;
		publisher = newPublisher;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, BASE_CONTAINER__PUBLISHER, oldPublisher, publisher));
	}

	@Override
	public EList<String> getSplashScreens(String language) {
		EList<String> result = new BasicEList<String>();
		String text = null;
		if (splashScreen != null) {
			// A null language reads the default text; otherwise the language's entry in the values
			// map, which is null when absent.
			text = (language == null) ? splashScreen.getDefaultValue() : splashScreen.getValues().get(language);
		}
		if (text != null) {
			// Pieces are trimmed and empty ones dropped, so " a.png : :b.png" yields [a.png,
			// b.png], while missing text gives an empty list. The result is a new list, so
			// changing it does not change the model.
			Splitter.on(SPLASH_SCREEN_SEPARATOR).trimResults().omitEmptyStrings().split(text).forEach(result::add);
		}
		return result;
	}

	@Override
	public void setSplashScreens(String language, EList<String> paths) {
		// An empty list becomes null, and [a.png, b.png] becomes "a.png:b.png".
		String text = paths.isEmpty() ? null : Joiner.on(SPLASH_SCREEN_SEPARATOR).join(paths);
		if (splashScreen == null) {
			// Clearing the paths when no splash screen exists creates nothing.
			if (text == null) {
				return;
			}
			// Goes through the setter so the new Localized is contained and notified before it is
			// filled.
			setSplashScreen(AppDescriptorFactory.eINSTANCE.createLocalized());
		}
		if (language == null) {
			splashScreen.setDefaultValue(text);
		} else if (text == null) {
			splashScreen.getValues().removeKey(language);
		} else {
			splashScreen.getValues().put(language, text);
		}
	}

	@Override
	public Action getAction(String id) {
		// A linear scan that returns the first match; Objects.equals lets a null id find an action
		// whose id is null, and null comes back when nothing matches.
		for (Action next : getActions()) {
			if (Objects.equals(id, next.getId())) {
				return next;
			}
		}
		return null;
	}

	/**
	 * Stores the value of a single containment in its field, adding the notification to the chain.
	 *
	 * @return the chain
	 */
	protected NotificationChain basicSet(int featureID, EObject newValue, NotificationChain msgs) {
		// Leaves the child's container untouched, which the callers handle; a feature ID outside
		// the five single containments throws IllegalArgumentException.
		Object oldValue;
		switch (featureID) {
		case BASE_CONTAINER__APP_NAME: oldValue = appName; appName = (Localized) newValue; break;
		case BASE_CONTAINER__ICON_LIST: oldValue = iconList; iconList = (IconList) newValue; break;
		case BASE_CONTAINER__SPLASH_SCREEN: oldValue = splashScreen; splashScreen = (Localized) newValue; break;
		case BASE_CONTAINER__SPLASH_SCREEN_LIST:
			oldValue = splashScreenList;
			splashScreenList = (SplashScreenList) newValue;
			break;
		case BASE_CONTAINER__INITIAL_WINDOW: oldValue = initialWindow; initialWindow = (InitialWindow) newValue; break;
		default: throw new IllegalArgumentException(String.valueOf(featureID));
		}
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, featureID, oldValue, newValue);
			// The first notification starts the chain, later ones are appended, so the caller
			// dispatches them all together.
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/** Replaces the value of a single containment, detaching the old value and attaching the new. */
	protected void setContained(int featureID, EObject oldValue, EObject newValue) {
		// An identity check: setting the same object again only sends a SET notification whose old
		// and new values are equal.
		if (newValue != oldValue) {
			NotificationChain msgs = null;
			if (oldValue != null)
				msgs = ((InternalEObject) oldValue).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - featureID, null, msgs);
			if (newValue != null)
				msgs = ((InternalEObject) newValue).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - featureID, null, msgs);
			// The field switches only after both children are updated, and all notifications are
			// dispatched at once.
			msgs = basicSet(featureID, newValue, msgs);
			if (msgs != null) msgs.dispatch();
		} else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, featureID, newValue, newValue));
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
		case BASE_CONTAINER__APP_NAME:
		case BASE_CONTAINER__ICON_LIST:
		case BASE_CONTAINER__SPLASH_SCREEN:
		case BASE_CONTAINER__SPLASH_SCREEN_LIST:
		case BASE_CONTAINER__INITIAL_WINDOW:
			// Clears the field when its child moves to another container, without calling back
			// into the child.
			return basicSet(featureID, null, msgs);
		// List children are removed without further inverse calls, since the child is already
		// leaving.
		case BASE_CONTAINER__ENVIRONMENT: return ((InternalEList<?>) getEnvironment()).basicRemove(otherEnd, msgs);
		case BASE_CONTAINER__ACTIONS: return ((InternalEList<?>) getActions()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
		case BASE_CONTAINER__APP_NAME: return getAppName();
		case BASE_CONTAINER__ICON_LIST: return getIconList();
		case BASE_CONTAINER__SPLASH_SCREEN: return getSplashScreen();
		case BASE_CONTAINER__SPLASH_SCREEN_LIST: return getSplashScreenList();
		case BASE_CONTAINER__INITIAL_WINDOW: return getInitialWindow();
		case BASE_CONTAINER__ENVIRONMENT: return getEnvironment();
		case BASE_CONTAINER__ACTIONS: return getActions();
		case BASE_CONTAINER__ARGUMENTS: return getArguments();
		case BASE_CONTAINER__CASCADES_THEME: return getCascadesTheme();
		// Read straight from the fields, as these two features have no public getter.
		case BASE_CONTAINER__ENTRY_POINT_TYPE: return entryPointType;
		case BASE_CONTAINER__PUBLISHER: return publisher;
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
		case BASE_CONTAINER__APP_NAME:
		case BASE_CONTAINER__ICON_LIST:
		case BASE_CONTAINER__SPLASH_SCREEN:
		case BASE_CONTAINER__SPLASH_SCREEN_LIST:
		case BASE_CONTAINER__INITIAL_WINDOW:
			// The current child is read through eGet so setContained can detach it; a value of the
			// wrong type fails here with ClassCastException.
			setContained(featureID, (EObject) eGet(featureID, false, true), (EObject) newValue);
			return;
		// setEList changes the existing list in place to match the given contents, so the list
		// instance and its owner stay the same.
		case BASE_CONTAINER__ENVIRONMENT: ECollections.setEList(getEnvironment(), (List<Variable>) newValue); return;
		case BASE_CONTAINER__ACTIONS: ECollections.setEList(getActions(), (List<Action>) newValue); return;
		case BASE_CONTAINER__ARGUMENTS: ECollections.setEList(getArguments(), (List<String>) newValue); return;
		case BASE_CONTAINER__CASCADES_THEME: setCascadesTheme((String) newValue); return;
		case BASE_CONTAINER__ENTRY_POINT_TYPE: setEntryPointType((String) newValue); return;
		case BASE_CONTAINER__PUBLISHER: setPublisher((String) newValue); return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
		case BASE_CONTAINER__APP_NAME:
		case BASE_CONTAINER__ICON_LIST:
		case BASE_CONTAINER__SPLASH_SCREEN:
		case BASE_CONTAINER__SPLASH_SCREEN_LIST:
		case BASE_CONTAINER__INITIAL_WINDOW:
			// Unsetting a single containment detaches the child and leaves the field null.
			setContained(featureID, (EObject) eGet(featureID, false, true), null);
			return;
		case BASE_CONTAINER__ENVIRONMENT: getEnvironment().clear(); return;
		case BASE_CONTAINER__ACTIONS: getActions().clear(); return;
		case BASE_CONTAINER__ARGUMENTS: getArguments().clear(); return;
		case BASE_CONTAINER__CASCADES_THEME: setCascadesTheme(null); return;
		case BASE_CONTAINER__ENTRY_POINT_TYPE: setEntryPointType(null); return;
		case BASE_CONTAINER__PUBLISHER: setPublisher(null); return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
		case BASE_CONTAINER__APP_NAME: return appName != null;
		case BASE_CONTAINER__ICON_LIST: return iconList != null;
		case BASE_CONTAINER__SPLASH_SCREEN: return splashScreen != null;
		case BASE_CONTAINER__SPLASH_SCREEN_LIST: return splashScreenList != null;
		case BASE_CONTAINER__INITIAL_WINDOW: return initialWindow != null;
		// A list that was never created, or has been emptied, counts as unset.
		case BASE_CONTAINER__ENVIRONMENT: return environment != null && !environment.isEmpty();
		case BASE_CONTAINER__ACTIONS: return actions != null && !actions.isEmpty();
		case BASE_CONTAINER__ARGUMENTS: return arguments != null && !arguments.isEmpty();
		case BASE_CONTAINER__CASCADES_THEME: return cascadesTheme != null;
		case BASE_CONTAINER__ENTRY_POINT_TYPE: return entryPointType != null;
		case BASE_CONTAINER__PUBLISHER: return publisher != null;
		}
		return super.eIsSet(featureID);
	}
}
