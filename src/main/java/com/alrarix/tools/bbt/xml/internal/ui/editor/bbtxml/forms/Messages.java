/*
 * Holds the localized texts of the editor's form pages as public static String fields, which
 * Eclipse NLS fills in once, when the class is first initialized. The static block passes
 * BUNDLE_NAME and this class to NLS.initializeMessages. That call reads the matching properties
 * bundle and assigns each value to the field whose name equals its key. Other classes read the
 * fields directly, so the first access, for example PermissionsPart building its column headings,
 * triggers the load before any value is used. The class is never instantiated; it only carries
 * these constants.
 */
package com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.forms;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Bundle base name, resolved like a class name: this one maps to messages.properties in this
	 * package, and NLS picks locale variants such as messages_de.properties at load time. It must
	 * stay in step with the package and file name; if it resolves to nothing, the fields receive
	 * missing-message texts instead of real values.
	 */
	private static final String BUNDLE_NAME = "com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.forms.messages"; //$NON-NLS-1$
	/**
	 * Every field is a key that NLS matches by its exact name, so renaming a field without
	 * renaming its key in the properties file leaves it holding a missing-message text. Fields
	 * must stay public, static and non-final so NLS can assign them. Their order here has no
	 * effect on loading, which is why groups such as the theme and colour keys below are not
	 * sorted.
	 */
	public static String AssetsPage_assets;
	public static String AssetsPart_add;
	public static String AssetsPart_addFolders;
	public static String AssetsPart_hideCommon;
	public static String AssetsPart_public;
	public static String AssetsPart_source;
	public static String AssetsPart_target;
	public static String AssetsPart_title;
	public static String AssetsPart_type;
	public static String AuthorInfoPart_analyzingTokens;
	public static String AuthorInfoPart_cfgPBDT;
	public static String AuthorInfoPart_debugTokenTip;
	public static String AuthorInfoPart_id;
	public static String AuthorInfoPart_idTip;
	public static String AuthorInfoPart_importAction;
	public static String AuthorInfoPart_name;
	public static String AuthorInfoPart_nameTip;
	public static String AuthorInfoPart_noDebugToken;
	public static String AuthorInfoPart_pbdtDetails;
	public static String AuthorInfoPart_selPBDT;
	public static String AuthorInfoPart_tokenFailed;
	/**
	 * Keys without a part prefix, like this one and the orientation_ group further down, are
	 * looked up the same way; the prefix is only part of the name and means nothing to NLS.
	 */
	public static String browse;
	public static String BuildConfigurationsPart_add;
	public static String BuildConfigurationsPart_allConfigs;
	public static String BuildConfigurationsPart_copyName;
	public static String BuildConfigurationsPart_copyNameExtra;
	public static String BuildConfigurationsPart_dup;
	public static String BuildConfigurationsPart_edit;
	public static String BuildConfigurationsPart_editErrCanCreate;
	public static String BuildConfigurationsPart_editErrCanDelete;
	public static String BuildConfigurationsPart_editErrCanEdit;
	public static String BuildConfigurationsPart_editErrCanSetName;
	public static String BuildConfigurationsPart_editErrCopy;
	public static String BuildConfigurationsPart_editErrCreate;
	public static String BuildConfigurationsPart_editErrDelete;
	public static String BuildConfigurationsPart_editErrEdit;
	public static String BuildConfigurationsPart_editErrReconcile;
	public static String BuildConfigurationsPart_editErrSetName;
	public static String BuildConfigurationsPart_editErrTitle;
	public static String BuildConfigurationsPart_newCfgName;
	public static String BuildConfigurationsPart_newCfgNameExtra;
	public static String BuildConfigurationsPart_remove;
	public static String BuildConfigurationsPart_title;
	public static String BuildSettingsPart_title;
	public static String EntryPointGeneralPart_autoOrients;
	public static String EntryPointGeneralPart_category;
	public static String EntryPointGeneralPart_categoryTip;
	public static String EntryPointGeneralPart_themeSettings;
	public static String EntryPointGeneralPart_themeSettingsHelp;
	public static String EntryPointGeneralPart_themeDocURL;
	public static String EntryPointGeneralPart_styleGuide;
	public static String EntryPointGeneralPart_theme;
	public static String EntryPointGeneralPart_themeTip;
	public static String EntryPointGeneralPart_themeDefault;
	public static String EntryPointGeneralPart_themeDark;
	public static String EntryPointGeneralPart_themeBright;
	public static String EntryPointGeneralPart_primaryColor;
	public static String EntryPointGeneralPart_primaryColorTip;
	public static String EntryPointGeneralPart_primaryBaseColor;
	public static String EntryPointGeneralPart_primaryBaseColorTip;
	public static String EntryPointGeneralPart_catGames;
	public static String EntryPointGeneralPart_catMedia;
	public static String EntryPointGeneralPart_catNone;
	public static String EntryPointGeneralPart_catPattern;
	public static String EntryPointGeneralPart_chromeTip;
	public static String EntryPointGeneralPart_orientation;
	public static String EntryPointGeneralPart_orientationTip;
	public static String EntryPointGeneralPart_systemChrome;
	public static String EntryPointGeneralPart_title;
	public static String EntryPointLocalizationPart_add;
	public static String EntryPointLocalizationPart_descTip;
	public static String EntryPointLocalizationPart_device;
	public static String EntryPointLocalizationPart_device_icon_upscale;
	public static String EntryPointLocalizationPart_device_landscape_upscale;
	public static String EntryPointLocalizationPart_device_no_icon;
	public static String EntryPointLocalizationPart_device_no_portrait;
	public static String EntryPointLocalizationPart_device_portrait_upscale;
	public static String EntryPointLocalizationPart_deviceIconSizes;
	public static String EntryPointLocalizationPart_deviceSplashScreenSizes;
	public static String EntryPointLocalizationPart_device_no_landscape;
	public static String EntryPointLocalizationPart_dfltLang;
	public static String EntryPointLocalizationPart_icon_label;
	public static String EntryPointLocalizationPart_icon;
	public static String EntryPointLocalizationPart_iconTip;
	public static String EntryPointLocalizationPart_imageLoadFailed;
	public static String EntryPointLocalizationPart_imageSupportWarning_desc;
	public static String EntryPointLocalizationPart_landscape;
	public static String EntryPointLocalizationPart_language;
	public static String EntryPointLocalizationPart_nameTip;
	public static String EntryPointLocalizationPart_path;
	public static String EntryPointLocalizationPart_portrait;
	public static String EntryPointLocalizationPart_remove;
	public static String EntryPointLocalizationPart_setImageOp;
	public static String EntryPointLocalizationPart_size;
	public static String EntryPointLocalizationPart_splashScreenTip;
	public static String EntryPointLocalizationPart_title;
	public static String EntryPointPage_application;
	public static String FormContentOutlinePage_noOutline;
	public static String FormFactory_deselAll;
	public static String FormFactory_selAll;
	public static String GeneralAdvancedPart_currentVersion;
	public static String GeneralAdvancedPart_reqdTarget;
	public static String GeneralAdvancedPart_reqdTargetTip;
	public static String GeneralAdvancedPart_targetLabel;
	public static String GeneralAdvancedPart_title;
	public static String GeneralPage_authorInfoSection;
	public static String GeneralPage_debugLink;
	public static String GeneralPage_fromPBDT;
	public static String GeneralPage_id;
	public static String GeneralPage_name;
	public static String GeneralPage_pkgInfoSection;
	public static String GeneralPage_relatedStuffSection;
	public static String GeneralPage_runLink;
	public static String GeneralPage_signingLink;
	public static String GeneralPage_targetsLink;
	public static String GeneralPage_title;
	public static String GeneralPage_version;
	public static String LanguagesPart_addCustom;
	public static String LanguagesPart_addDlgEmpty;
	public static String LanguagesPart_addDlgMsg;
	public static String LanguagesPart_addDlgTitle;
	public static String LanguagesPart_addLabel;
	public static String LanguagesPart_addLangOp;
	public static String LanguagesPart_other;
	public static String LanguagesPart_otherTip;
	public static String LanguagesPart_removeLabel;
	public static String LanguagesPart_removeLangOp;
	public static String LocalizationPage_title;
	public static String orientation_dflt;
	public static String orientation_auto;
	public static String orientation_land;
	public static String orientation_port;
	public static String PackageInfoPart_build;
	public static String PackageInfoPart_buildNum;
	public static String PackageInfoPart_buildTip;
	public static String PackageInfoPart_id;
	public static String PackageInfoPart_idTip;
	public static String PackageInfoPart_version;
	public static String PackageInfoPart_versionTip;
	/**
	 * PermissionsPart uses title for its section, permHeading and idHeading as its two column
	 * headings, and desc as the label above the description box. It shows noPerm when no row is
	 * selected and noDesc when the selected permission has no description.
	 */
	public static String PermissionsPart_desc;
	public static String PermissionsPart_idHeading;
	public static String PermissionsPart_noDesc;
	public static String PermissionsPart_noPerm;
	public static String PermissionsPart_permHeading;
	public static String PermissionsPart_title;
	/**
	 * ProblemsPart shows noProblems when it counts no errors and no warnings. It passes oneError,
	 * errors, oneWarning and warnings through NLS.bind with the count as the single argument, so
	 * their texts can place the number with {0}; with 3 errors, the errors text is bound with 3.
	 */
	public static String ProblemsPart_errors;
	public static String ProblemsPart_noErrors;
	public static String ProblemsPart_noProblems;
	public static String ProblemsPart_noWarnings;
	public static String ProblemsPart_oneError;
	public static String ProblemsPart_oneWarning;
	public static String ProblemsPart_title;
	public static String ProblemsPart_warnings;
	public static String RelatedSettingsAndActionsPart_toggleBuildIdStorageTooltip;
	public static String RelatedSettingsAndActionsPart_absorbBuildFileLabel;
	public static String RelatedSettingsAndActionsPart_absorbBuildFileLink;
	public static String RelatedSettingsAndActionsPart_absorbFailed;
	public static String RelatedSettingsAndActionsPart_useBuildFileLabel;
	public static String RelatedSettingsAndActionsPart_useBuildFileLink;
	public static String RelatedSettingsAndActionsPart_createFailed;
	public static String RelatedSettingsAndActionsPart_deleteFailed;
	public static String RelatedSettingsAndActionsPart_deletePromptMsg;
	public static String RelatedSettingsAndActionsPart_deletePromptTitle;
	public static String RelatedSettingsAndActionsPart_buildNumberConflictMsg;
	public static String RelatedSettingsAndActionsPart_buildNumberConflictTitle;
	public static String RelatedSettingsAndActionsPart_defaultBuildNumberUsedTitle;
	public static String RelatedSettingsAndActionsPart_defaultBuildNumberUsedMsg;
	public static String RelatedSettingsAndActionsPart_fileExists;
	public static String RelatedSettingsAndActionsPart_fileNotExists;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private, so no instance can be made; the class is used only through the static fields filled
	 * by the initializer.
	 */
	private Messages() {
	}
}
