/*
 * Edits an AppDescriptor's entry-point settings: category, initial window orientation and system
 * chrome, and a theme with optional primary and primary base colors. The constructor builds the
 * controls through FormFactory. Combos and the chrome text are bound to valueChanged, and the
 * color selector buttons to colorSelectorChanged. doSetFormInput then copies the model into the
 * controls. The theme and both colors are kept together in one CASCADES_THEME environment
 * variable: setThemeVariable writes it as "id?primaryColor=0x..&primaryBase=0x..", and parseTheme
 * reads it back. While the code fills the controls itself it clears shouldUpdateVar, so listener
 * callbacks do not rewrite that variable's value.
 */
package com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.forms;

import static com.google.common.base.Objects.equal;
import static com.alrarix.tools.bbt.xml.internal.ui.util.FormFactory.bind;
import static com.alrarix.tools.bbt.xml.internal.ui.util.FormFactory.bindSingleSelection;
import static com.alrarix.tools.bbt.xml.internal.ui.util.FormFactory.callback;
import static com.alrarix.tools.bbt.xml.internal.ui.util.FormFactory.fill;
import static com.alrarix.tools.bbt.xml.internal.ui.util.FormFactory.halign;
import static com.alrarix.tools.bbt.xml.internal.ui.util.FormFactory.span;
import static com.alrarix.tools.bbt.xml.internal.ui.util.FormFactory.tooltip;
import static com.alrarix.tools.utils.StringUtil.preferNull;
import static com.alrarix.tools.utils.StringUtil.safeBlank;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorFactory;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.appdescriptor.InitialWindow;
import com.alrarix.tools.bbt.appdescriptor.Variable;
import com.alrarix.tools.bbt.appdescriptor.util.ProxyOrientKind;
import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.validation.ProblemManager;
import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.validation.ProblemManager.ProblemKey;
import com.alrarix.tools.bbt.xml.internal.ui.util.FormFactory;
import com.alrarix.tools.bbt.xml.ui.dialogs.ColorSelector;
import com.alrarix.tools.utils.ui.jface.DynamicLabelProvider;

import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Serves as its own listener: modify and focus events come from the two color text fields, and
 * selection events come from the style guide link.
 */
public class EntryPointGeneralPart extends BBTSectionPart implements ModifyListener, FocusListener, SelectionListener {
	
	/**
	 * Name of the environment variable that carries the theme id and both colors.
	 */
	private static final String CASCADES_THEME = "CASCADES_THEME"; //$NON-NLS-1$
	
	/**
	 * Produces values such as "0x1A2B3C" for RGB(26, 43, 60), a form that hex2Rgb and
	 * RGB_HEX_REGEXP both accept.
	 */
	private static final String RGB_HEX_FORMAT = "0x%02X%02X%02X"; //$NON-NLS-1$
	/**
	 * Shown in a color field when no color is set. Typing it, or clearing the field, removes that
	 * color from the theme variable.
	 */
	private static final String DEFAULT = "default"; //$NON-NLS-1$

	/**
	 * Names handed to FormFactory.callback; they match the methods valueChanged and
	 * colorSelectorChanged below.
	 */
	private static final String VALUE_CHANGED = "valueChanged"; //$NON-NLS-1$
	private static final String COLOR_SELECTOR_CHANGED = "colorSelectorChanged"; //$NON-NLS-1$
	
	/**
	 * Group 1 is the theme id, group 3 the primary color and group 6 the primary base. A base is
	 * only matched after a primary color, and "&amp;" is accepted as well as "&". Example:
	 * "dark?primaryColor=0x1A2B3C&primaryBase=0x000000".
	 */
	private final static String THEME_URL_REGEXP = "(\\w+)(\\?primaryColor=(0x[0-9A-Fa-f]+)(&(amp;)?primaryBase=(0x[0-9A-Fa-f]+))?)?"; //$NON-NLS-1$
	/**
	 * Used with String.matches, so the whole text must fit: "#1a2b3c" and "1A2B3C" pass, "1A2B3"
	 * and "0x1A2B3C4" fail.
	 */
	private final static String RGB_HEX_REGEXP = "(0x|#)?[0-9A-Fa-f]{6}"; //$NON-NLS-1$
	
	private ComboViewer categoryViewer;
	private ComboViewer orientationViewer;
	private Text systemChrome;
	private ComboViewer themeViewer;
	private Text primaryColor;
	private Text primaryBaseColor;
	private ColorSelector primaryColorSelector;
	private ColorSelector primaryBaseColorSelector;
	private Label pbcLabel;
	private Button pbcButton;
	
	private Color defaultColor;
	private Color errorColor;
	
	/**
	 * While false, modifyText returns at once and setThemeVariable leaves the variable's value
	 * unchanged; resetUI and doSetFormInput clear it around their own control updates.
	 */
	private boolean shouldUpdateVar = true;

	/**
	 * The first entry of each list is the fallback that getCategory and getTheme return when no id
	 * matches.
	 */
	private final List<Category> categories;
	private final List<Theme> themes;
	
	/**
	 * Null until doSetFormInput receives an AppDescriptor; valueChanged does nothing until then.
	 */
	private AppDescriptor app;
	
	/**
	 * Controls are added in reading order to a three-column section, mostly as a label followed by
	 * a control spanning the other two columns.
	 */
	public EntryPointGeneralPart(FormFactory factory) {
		super(factory.section(Messages.EntryPointGeneralPart_title, 3, 0));
		
		categories = initCategories();
		themes = initThemes();
		
		/* -------------------------------------------------------
		 * Category
		 */
		factory.label(Messages.EntryPointGeneralPart_category);
		fill(true, true,
				span(2,
						categoryViewer = bindSingleSelection(
								factory.combo(categories, true, DynamicLabelProvider.intrinsic(Category.class)),
								callback(this, VALUE_CHANGED,
										AppDescriptorPackage.Literals.CONTAINER__CATEGORY, String.class))));
		tooltip(categoryViewer, Messages.EntryPointGeneralPart_categoryTip);
		
		/* -------------------------------------------------------
		 * Orientation
		 */
		factory.label(Messages.EntryPointGeneralPart_orientation);
		fill(true, true,
				span(2,
						orientationViewer = bindSingleSelection(
								factory.combo(ProxyOrientKind.class, DynamicLabelProvider.intrinsic(ProxyOrientKind.class)),
								callback(this, VALUE_CHANGED,
										AppDescriptorPackage.Literals.INITIAL_WINDOW__ORIENTATION, ProxyOrientKind.class))));
		tooltip(orientationViewer, Messages.EntryPointGeneralPart_orientationTip);
		
		/* -------------------------------------------------------
		 * System Chrome
		 */
		factory.label(Messages.EntryPointGeneralPart_systemChrome);
		fill(true, true,
				span(2,
						systemChrome = bind(
								tooltip(factory.text(), Messages.EntryPointGeneralPart_chromeTip),
								callback(this, VALUE_CHANGED,
										AppDescriptorPackage.Literals.INITIAL_WINDOW__SYSTEM_CHROME, String.class))));
		
		/* -------------------------------------------------------
		 * Empty Line
		 */
		fill(true, true, span(3, factory.blank()));
		
		/* -------------------------------------------------------
		 * Theme settings
		 */
		halign(SWT.LEFT, factory.label(Messages.EntryPointGeneralPart_themeSettings));
		factory.blank();
		// Clicking this link calls widgetSelected, which opens the style guide in an external
		// browser.
		Link docLink = halign(SWT.RIGHT, factory.link("<a>" + Messages.EntryPointGeneralPart_styleGuide + "</a>")); //$NON-NLS-1$ //$NON-NLS-2$
		docLink.addSelectionListener(this);
		
		/* -------------------------------------------------------
		 * Theme
		 */
		factory.label(Messages.EntryPointGeneralPart_theme);
		fill(true, true,
				span(2,
						themeViewer = bindSingleSelection(
								factory.combo(themes, true, DynamicLabelProvider.intrinsic(Theme.class)),
								callback(this, VALUE_CHANGED,
										AppDescriptorPackage.Literals.BASE_CONTAINER__ENVIRONMENT, String.class))));
		tooltip(themeViewer, Messages.EntryPointGeneralPart_themeTip);
		// Shows the default theme before any input arrives.
		themeViewer.setSelection(new StructuredSelection(getTheme(null)));
		
		/* -------------------------------------------------------
		 * primaryColor
		 */
		factory.label(Messages.EntryPointGeneralPart_primaryColor);
		primaryColorSelector = factory.colorSelector();
		// Picking a color calls colorSelectorChanged, which copies the color into the matching
		// text field.
		bind(primaryColorSelector.getButton(), callback(this, COLOR_SELECTOR_CHANGED, Button.class));
		primaryColor = tooltip(factory.text(), Messages.EntryPointGeneralPart_primaryColorTip);
		// The color fields are listened to directly rather than bound, so modifyText can validate
		// the typing and focusLost can undo text left invalid.
		primaryColor.addModifyListener(this);
		primaryColor.addFocusListener(this);
		
		/* -------------------------------------------------------
		 * primaryBaseColor
		 */
		pbcLabel = factory.label(Messages.EntryPointGeneralPart_primaryBaseColor);
		primaryBaseColorSelector = factory.colorSelector();
		pbcButton = primaryBaseColorSelector.getButton();
		bind(pbcButton, callback(this, COLOR_SELECTOR_CHANGED, Button.class));
		primaryBaseColor = tooltip(factory.text(), Messages.EntryPointGeneralPart_primaryBaseColorTip);
		primaryBaseColor.addModifyListener(this);
		primaryBaseColor.addFocusListener(this);
		
		/* -------------------------------------------------------
		 * Empty Line
		 */
		factory.blank();
		
		/* -------------------------------------------------------
		 * Help text
		 */
		Label helpLabel = fill(true, true, span(2, factory.label(Messages.EntryPointGeneralPart_themeSettingsHelp)));
		setSmallFont(helpLabel);
		
		/* -------------------------------------------------------
		 * Empty Line
		 */
		factory.blank();
		
		factory.done();
		
		// Needs primaryColor to exist, because it takes the display from that field.
		initColors();
	}
	
	@Override
	protected void doSetFormInput(Object input) {
		// Input is ignored until the controls exist and the input is an AppDescriptor.
		if(categoryViewer == null || !(input instanceof AppDescriptor))
			return;
		app = (AppDescriptor) input;

		categoryViewer.setSelection(new StructuredSelection(getCategory(app.getCategory())));
		
		// Without an initial window the defaults are shown and no window is created; valueChanged
		// creates one on the first edit.
		if(app.getInitialWindow() == null) {
			orientationViewer.setSelection(new StructuredSelection(ProxyOrientKind.DEFAULT));
			systemChrome.setText("");  //$NON-NLS-1$
		} else {
			// ProxyOrientKind.get merges orientation and the auto-orients flag into one combo
			// entry.
			orientationViewer.setSelection(
					new StructuredSelection(ProxyOrientKind.get(
							app.getInitialWindow().getOrientation(),
							app.getInitialWindow().isAutoOrients()
							)));
			systemChrome.setText(safeBlank(app.getInitialWindow().getSystemChrome()));
		}

		boolean isThemeSet = false;
		// Only the first CASCADES_THEME variable with a non-null value is used.
		for(Variable variable : app.getEnvironment()) {
			String value = variable.getValue();
			
			if(variable.getName().equals(CASCADES_THEME) && value != null) {
				
				// Parts missing from the value come back as null, and a value that does not match
				// at all gives three nulls, so getTheme falls back to the default.
				String[] themeStr = parseTheme(value);
				
				String theme = themeStr[0];
				String color1 = themeStr[1];
				String color2 = themeStr[2];
				
				// suppress listeners
				shouldUpdateVar = false;
					
				themeViewer.setSelection(new StructuredSelection(getTheme(theme)));
				

				// hex2Rgb returns null for null, so calling it before the null check is fine.
				RGB rgb1 = hex2Rgb(color1);
				if(color1 != null) {
					primaryColor.setText(color1);
					primaryColorSelector.setColorValue(rgb1);
					
					// enable primary base color, which an earlier input may have disabled
					pbcButton.setEnabled(true);
					primaryBaseColor.setEnabled(true);
					pbcLabel.setEnabled(true);
				} else {
					// Without a primary color the base color is disabled, since the theme string
					// only carries primaryBase after primaryColor.
					primaryColor.setText(DEFAULT);
					primaryColorSelector.setColorValue(null);
					
					// disable primary base color
					pbcButton.setEnabled(false);
					primaryBaseColor.setEnabled(false);
					pbcLabel.setEnabled(false);
				}
				
				RGB rgb2 = hex2Rgb(color2);
				if(color2 != null) {
					primaryBaseColor.setText(color2);
					primaryBaseColorSelector.setColorValue(rgb2);
				} else {
					primaryBaseColor.setText(DEFAULT);
					primaryBaseColorSelector.setColorValue(null);
				}
				
				// unsuppress
				shouldUpdateVar = true;

				isThemeSet = true;
				break;
			}
		}
		
		if(!isThemeSet) {
			// Old AppDescriptor
			String theme = app.getCascadesTheme();
			if(theme != null) {
				themeViewer.setSelection(new StructuredSelection(getTheme(theme)));
				setThemeVariable(theme);
				// reset old 'cascadesTheme' URI for this AppDescriptor
				app.setCascadesTheme(null);
			} else {
				// With no theme anywhere, the combo and both colors go back to their defaults.
				resetUI(true, true);
			}
		}
	}
	
	@Override
	public Predicate<? super ProblemKey> getProblemFilter() {
		// Problems on the initial window and the category are shown here.
		return Predicates.or(
				select(AppDescriptorPackage.Literals.INITIAL_WINDOW),
				select(AppDescriptorPackage.Literals.CONTAINER__CATEGORY));
	}
	
	@Override
	public void presentProblems(ProblemManager manager, Iterable<? extends ProblemKey> problems) {
		for(ProblemKey next : problems) {
			if(next.getFeature() == null)
				continue;
			
			// Dispatches first on the feature's owning class and then on the feature. Orientation
			// and auto-orients problems both mark the single orientation combo.
			switch (next.getFeature().getEContainingClass().getClassifierID()){
			case AppDescriptorPackage.CONTAINER:
				switch (next.getFeature().getFeatureID()){
				case AppDescriptorPackage.CONTAINER__CATEGORY:
					addMessages(manager, next, categoryViewer.getControl());
					break;
				}
				break;
			case AppDescriptorPackage.INITIAL_WINDOW:
				switch (next.getFeature().getFeatureID()){
				case AppDescriptorPackage.INITIAL_WINDOW__ORIENTATION:
				case AppDescriptorPackage.INITIAL_WINDOW__AUTO_ORIENTS:
					addMessages(manager, next, orientationViewer.getControl());
					break;
				case AppDescriptorPackage.INITIAL_WINDOW__SYSTEM_CHROME:
					addMessages(manager, next, systemChrome);
					break;
				}
			}
		}
	}
	
	// control modify listener
	public void modifyText(ModifyEvent e) {
		if (!shouldUpdateVar)
			return;
		
		// The selected theme is read up front because valid colors are written together with its
		// id.
		StructuredSelection selection = (StructuredSelection)themeViewer.getSelection();
		Theme theme = (Theme)selection.getFirstElement();
		
		if(e.getSource() == primaryColor) {
			String color1 = primaryColor.getText();
			// An empty field or "default" drops the primary color and, through resetUI(false,
			// true), the base color as well. The variable is then rewritten with only the theme
			// id.
			if(color1.length() == 0 || color1.equals(DEFAULT)) {
				resetUI(false, true);
				setThemeVariable();
			} else if(!color1.matches(RGB_HEX_REGEXP)) {
				primaryColor.setForeground(errorColor);
			} else {
				primaryColor.setForeground(defaultColor);
				// Example: "#1A2B3C" sets the selector to (26, 43, 60), and with "dark" selected
				// the variable becomes "dark?primaryColor=0x1A2B3C", plus any base color.
				primaryColorSelector.setColorValue(hex2Rgb(color1));
				
				setThemeVariable(theme.getID());
				
				// enable primary base color
				if(!pbcButton.isEnabled()) {
					pbcButton.setEnabled(true);
					primaryBaseColor.setEnabled(true);
					pbcLabel.setEnabled(true);
				}
			}			
		} else if(e.getSource() == primaryBaseColor) {
			String color2 = primaryBaseColor.getText();
			if(color2.length() == 0 || color2.equals(DEFAULT)) {
				// Only the base color is reset; it stays enabled because the primary field does
				// not read "default".
				resetUI(false, false);
				setThemeVariable();
			} else if(!color2.matches(RGB_HEX_REGEXP)) {
				primaryBaseColor.setForeground(errorColor);
			} else {
				primaryBaseColor.setForeground(defaultColor);
				primaryBaseColorSelector.setColorValue(hex2Rgb(color2));
				
				setThemeVariable(theme.getID());
			}
		}
	}

	// control focus listener
	public void focusGained(FocusEvent e) {}

	/**
	 * When a field is left while still red, its text is restored from the model.
	 */
	public void focusLost(FocusEvent e) {
		
		if(e.getSource() == primaryColor) {
			if(primaryColor.getForeground().equals(errorColor)) {
				resetColorTextFieldToDefault(true);
			}
		} else if(e.getSource() == primaryBaseColor) {
			if(primaryBaseColor.getForeground().equals(errorColor)) {
				resetColorTextFieldToDefault(false);
			}
		}
	}

	// link selection listener
	public void widgetSelected(SelectionEvent e) {
		// The URL comes from Messages, and failures to open it are silently ignored.
		try {
			PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().
					openURL(new URL(Messages.EntryPointGeneralPart_themeDocURL));
		} catch (PartInitException e1) {
			// cannot open link
		} catch (MalformedURLException e1) {}
	}

	public void widgetDefaultSelected(SelectionEvent e) {}
	
	/**
	 * Reads the last valid colors from the CASCADES_THEME variable. If the variable holds no color
	 * for that field, only the red color is removed and the typed text stays. Setting the text
	 * fires modifyText again, which accepts the restored value.
	 */
	private void resetColorTextFieldToDefault(boolean isPrimaryColor) {
		String color1 = null;
		String color2 = null;

		for(Variable variable : app.getEnvironment()) {
			String value = variable.getValue();
			
			if(variable.getName().equals(CASCADES_THEME) && value != null) {
				
				String[] themeStr = parseTheme(value);
				color1 = themeStr[1];
				color2 = themeStr[2];
				
				break;
			}
		}
		
		if(isPrimaryColor) {
			primaryColor.setForeground(defaultColor);

			if(color1 != null) {
				primaryColor.setText(color1);
			}
		} else {
			primaryBaseColor.setForeground(defaultColor);

			if(color2 != null) {
				primaryBaseColor.setText(color2);
			}
		}
	}
	
	/**
	 * The base color is reset on every call. It is disabled only when the primary field ends up
	 * showing "default".
	 */
	private void resetUI(boolean resetTheme, boolean resetPrimaryColor) {
		// suppress listeners
		shouldUpdateVar = false;

		if(resetTheme) {
			themeViewer.setSelection(new StructuredSelection(getTheme(null)));
		}
		
		if(resetPrimaryColor) {
			primaryColor.setText(DEFAULT);
			primaryColorSelector.setColorValue(null);
		}
		
		primaryBaseColor.setText(DEFAULT);
		primaryBaseColorSelector.setColorValue(null);

		// disable primary base color only when primary color has default value
		if(primaryColor.getText().equals(DEFAULT)) {
			pbcButton.setEnabled(false);
			primaryBaseColor.setEnabled(false);
			pbcLabel.setEnabled(false);
		}
		
		// unsuppress listeners
		shouldUpdateVar = true;
	}
	
	private void initColors() {
		// These are display-owned system colors, so they are not disposed here.
		defaultColor = primaryColor.getDisplay().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND);
		errorColor = primaryColor.getDisplay().getSystemColor(SWT.COLOR_RED);
	}
	
	/**
	 * Makes the label's font 2 points smaller and italic, and disposes the derived font together
	 * with the label, since an SWT Font holds a native resource.
	 */
	private void setSmallFont(Label label) {
		Font font = label.getFont();
		FontData[] fontData = font.getFontData();
		for (int i = 0; i < fontData.length; i++) {
			fontData[i].setHeight(fontData[i].getHeight() - 2); //make font size 2 points less
			fontData[i].setStyle(SWT.ITALIC);  //set the style
		}
		final Font newFont = new Font(label.getDisplay(), fontData);
		label.setFont(newFont);
		label.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				newFont.dispose();
			}

		});
	}

	/**
	 * Compares ids with Guava's null-aware equal. getCategory("core.games") returns the third
	 * entry, and an unknown id returns the first, "none" entry.
	 */
	private Category getCategory(String id) {
		id = preferNull(id);
		Category result = categories.get(0); // first is the default
		for(Category next : categories){
			if(equal(next.getID(), id)){
				result = next;
				break;
			}
		}
		return result;
	}
	
	private Theme getTheme(String id) {
		id = preferNull(id);
		Theme result = themes.get(0); // first is the default
		for(Theme next : themes){
			if(equal(next.getID(), id)){
				result = next;
				break;
			}
		}
		return result;
	}
	
	void valueChanged(EStructuralFeature property, Object value){
		// Skipped while isUpdatingUI() is true, and before any input has been set.
		if(app == null || isUpdatingUI())
			return;
		switch (property.getEContainingClass().getClassifierID()){
			case AppDescriptorPackage.INITIAL_WINDOW:
				InitialWindow window = app.getInitialWindow();
				// The initial window is created the first time one of its features is edited.
				if(window == null){
					window = AppDescriptorFactory.eINSTANCE.createInitialWindow();
					app.setInitialWindow(window);
				}
				switch (property.getFeatureID()){
					case AppDescriptorPackage.INITIAL_WINDOW__ORIENTATION:
						ProxyOrientKind kind = (ProxyOrientKind)value;
						// A null orientation unsets both orientation and auto-orients; otherwise
						// the kind writes both onto the window.
						if(kind == null){
							window.unsetOrientation();
							window.unsetAutoOrients();
						  } else {
							kind.apply(window);
						  }
						break;
					default:
						window.eSet(property, value);
						break;
				}
				break;
			default:
				if(property == AppDescriptorPackage.Literals.CONTAINER__CATEGORY){
					// The category is stored by its id, so choosing the first entry stores null.
					app.eSet(property, ((Category)value).getID());
				} else if(property == AppDescriptorPackage.Literals.BASE_CONTAINER__ENVIRONMENT) {
					// A theme choice is not written to the environment list directly; it is turned
					// into the CASCADES_THEME variable value.
					if(value instanceof Theme) {
						setThemeVariable(((Theme) value).getID());
					}
				} else {
					app.eSet(property, value);
				}
		}
	}

	// listener on color selector widgets
	void colorSelectorChanged(Button source) {
		// Both selectors are read whichever button fired. Setting the field texts also fires
		// modifyText, and the final call writes the variable from the selector values.
		RGB pc = primaryColorSelector.getColorValue();
		RGB pbc = primaryBaseColorSelector.getColorValue();

		if (pc != null) {
			primaryColor.setText(rgb2Hex(pc));
			pbcButton.setEnabled(true);
			primaryBaseColor.setEnabled(true);
			pbcLabel.setEnabled(true);
		}
		
		if(pbc != null) {
			primaryBaseColor.setText(rgb2Hex(pbc));
		}
		
		setThemeVariable();
	}
	
	private void setThemeVariable() {
		StructuredSelection selection = (StructuredSelection)themeViewer.getSelection();
		Theme theme = (Theme)selection.getFirstElement();
		setThemeVariable(theme.getID());
	}
	
	/**
	 * Example: theme "bright", primary (255, 0, 0) and no base give
	 * "bright?primaryColor=0xFF0000". The first variable with the theme name is reused, or one is
	 * appended. Its value is written only when it differs and shouldUpdateVar is true.
	 */
	private void setThemeVariable(String theme) {
		RGB pc = primaryColorSelector.getColorValue();
		RGB pbc = primaryBaseColorSelector.getColorValue();
		
		if(pc != null) {
			StringBuilder expandedTheme = new StringBuilder(theme);
			expandedTheme.append("?primaryColor="); //$NON-NLS-1$
			expandedTheme.append(rgb2Hex(pc));
			if(pbc != null) {
				expandedTheme.append("&primaryBase="); //$NON-NLS-1$
				expandedTheme.append(rgb2Hex(pbc));
			}
			theme = expandedTheme.toString();
		}
		
		Variable themeVariable = null;
		
		for(Variable variable : app.getEnvironment()) {
			if(variable.getName().equals(CASCADES_THEME)) {
				themeVariable = variable;
				break;
			}
		}
		
		if(themeVariable == null) {
			// The variable is added even when shouldUpdateVar is false, but its value then stays
			// unset.
			themeVariable = AppDescriptorFactory.eINSTANCE.createVariable();
			themeVariable.setName(CASCADES_THEME);
			app.getEnvironment().add(themeVariable);
		}
		
		String value = themeVariable.getValue(); 
		if(shouldUpdateVar && (value == null || !value.equals(theme))) {
			themeVariable.setValue(theme);
		}
	}
	
	// return result array could contains null values
	private String[] parseTheme(String value) {
		// Optional groups that did not take part yield null. A value outside the pattern, such as
		// "my-theme" (the dash is not matched by \w), leaves all three entries null.
		String[] res = new String[3];
		Pattern p = Pattern.compile(THEME_URL_REGEXP);
        Matcher m = p.matcher(value);
        
        if(m.matches()) {
        	// theme id
        	res[0] = m.group(1);
        	
        	// primaryColor
        	if(m.groupCount() > 1)
        		res[1] = m.group(3);
        	
        	// primaryBase
        	if(m.groupCount() > 3)
        		res[2] = m.group(6);
        }
        
        return res;
	}
	
	/**
	 * The first entry has a null id, and getText shows it by its name alone.
	 */
	private static List<Category> initCategories(){
		return Arrays.asList(
			new Category(null, Messages.EntryPointGeneralPart_catNone),
			new Category("core.media", Messages.EntryPointGeneralPart_catMedia), //$NON-NLS-1$
			new Category("core.games", Messages.EntryPointGeneralPart_catGames) //$NON-NLS-1$
		);
	}
	
	private static List<Theme> initThemes() {
		return Arrays.asList(
				new Theme("default", Messages.EntryPointGeneralPart_themeDefault), //$NON-NLS-1$
				new Theme("dark", Messages.EntryPointGeneralPart_themeDark), //$NON-NLS-1$
				new Theme("bright", Messages.EntryPointGeneralPart_themeBright) //$NON-NLS-1$
		);
	}
	
	/**
	 * A null color gives null; RGB(255, 0, 0) gives "0xFF0000".
	 */
	private static String rgb2Hex(RGB rgb) {
		if(rgb == null)
			return null;
			
		return String.format(RGB_HEX_FORMAT, rgb.red, rgb.green, rgb.blue);
	}

	/**
	 * Accepts "0x1A2B3C", "#1A2B3C" or a bare "1A2B3C"; the bare form gets "#", and the digits
	 * after the prefix are read as hex. "0x1A2B3C" gives r=26, g=43, b=60; of a longer value,
	 * such as "0xFF1A2B3C", only the last six digits count.
	 */
	private static RGB hex2Rgb(String hex) {
		if(hex == null)
			return null;

		// Values that do not start with "#" have their first two characters skipped as an "0x"
		// prefix, so a bare six-digit value is first given a "#".
		if(hex.length() == 6 && (!hex.toLowerCase().startsWith("0x"))) //$NON-NLS-1$
			hex = "#" + hex; //$NON-NLS-1$
		
		// intValue keeps the low 32 bits and the masks below keep the low 24 bits.
		int h = new BigInteger(hex.substring(hex.startsWith("#") ? 1 : 2), 16).intValue(); //$NON-NLS-1$
	    int r = (h & 0xff0000) >> 16;
	    int g = (h & 0xff00) >> 8;
	    int b = h & 0xff;
	    return new RGB(r, g, b);
	}
	
	/**
	 * An id and display name for a combo entry; getText joins the two through catPattern unless
	 * the id is null.
	 */
	public static class Category {

		private final String id;
		private final String name;
		
		Category(String id, String name){
			this.id = id;
			this.name = name;
		}
		
		String getID(){
			return id;
		}
		
		boolean isNull(){
			return id == null ? true : false;
		}
		
		public String getText(){
			return isNull() ? name : NLS.bind(Messages.EntryPointGeneralPart_catPattern, id, name);
		}
		
	}
	
	/**
	 * Shares Category's id and name handling, with a separate type for the theme combo.
	 */
	public static class Theme extends Category {
		
		Theme(String id, String name) {
			super(id, name);
		}
		
	}

}
