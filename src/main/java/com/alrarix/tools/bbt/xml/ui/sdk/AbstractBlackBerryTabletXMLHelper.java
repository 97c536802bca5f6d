/*
 * Supplies default behaviour for the XML helper contract: a project-relative path resolver, no
 * editor actions and a stock general-advanced form part, while subclasses provide the assets and
 * configurations helpers. Nested action classes give subclasses ready-made editor actions.
 * UIProviderAction finds the SDK for the action's project and then that SDK's UI provider, and
 * either shows an error dialog or passes the provider to a subclass hook. OpenPreferencePageAction
 * opens a preference dialog limited to one page.
 */
package com.alrarix.tools.bbt.xml.ui.sdk;

import com.google.common.base.Supplier;
import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;
import com.alrarix.tools.bbt.ui.sdk.ISDKUIProvider;
import com.alrarix.tools.bbt.ui.sdk.ISDKUIProviderRegistry;
import com.alrarix.tools.bbt.xml.core.model.IPathResolver;
import com.alrarix.tools.bbt.xml.core.model.ProjectRelativePathResolver;
import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.forms.BBTSectionPart;
import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.forms.GeneralAdvancedPart;
import com.alrarix.tools.bbt.xml.internal.ui.util.FormFactory;

import java.util.Collections;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.PreferencesUtil;

public abstract class AbstractBlackBerryTabletXMLHelper implements IBlackBerryTabletXMLHelper {

	@Override
	public IPathResolver getPathResolver( Supplier<IProject> project ) {
		// A new resolver is built on each call and is given the supplier itself, not a project
		// resolved here.
		return new ProjectRelativePathResolver( project );
	}

	@Override
	public Iterable<? extends IBlackBerryTabletXMLEditorAction> createEditorActions(
	        Supplier<IProject> project, PageKind page ) {
		// By default no actions are offered for any page kind, and subclasses override this to add
		// them.
		return Collections.emptyList( );
	}

	/**
	 * Shared fallback used when the project's SDK has no UI provider; it opens a modal error
	 * dialog with localized title and message.
	 */
	protected static void actionNotAvailable( Shell shell ) {
		MessageDialog
		        .openError( shell, Messages.AbstractBlackBerryTabletXMLHelper_noActionTitle,
		                Messages.AbstractBlackBerryTabletXMLHelper_noActionMsg );
	}

	/**
	 * Base for actions that need the SDK's UI provider; run() only reaches the abstract hook with
	 * a non-null provider.
	 */
	protected static abstract class UIProviderAction extends AbstractBlackBerryTabletXMLEditorAction {

		/**
		 * Kept as a provider so the shell is fetched when the action runs, not when it is built.
		 */
		private final IShellProvider shellProvider;

		public UIProviderAction( IShellProvider shellProvider, Supplier<IProject> project,
		        String label ) {
			super( project, label );
			this.shellProvider = shellProvider;
		}

		public UIProviderAction( IShellProvider shellProvider, Supplier<IProject> project,
		        String label, ImageDescriptor icon ) {
			super( project, label, icon );
			this.shellProvider = shellProvider;
		}

		public UIProviderAction( ActionKind kind, IShellProvider shellProvider,
		        Supplier<IProject> project, String label ) {
			super( kind, project, label );
			this.shellProvider = shellProvider;
		}

		public UIProviderAction( ActionKind kind, IShellProvider shellProvider,
		        Supplier<IProject> project, String label, ImageDescriptor icon ) {
			super( kind, project, label, icon );
			this.shellProvider = shellProvider;
		}

		@Override
		public void run( ) {
			// The SDK is resolved from the action's project with null as the first argument, and
			// the registry then maps that SDK to its UI provider.
			IBlackBerryTabletSDKDescriptor sdk = IBlackBerryTabletSDKDescriptor.IRegistry.INSTANCE
			        .getSDK( null, getProject( ) );
			ISDKUIProvider ui = ISDKUIProviderRegistry.INSTANCE.getProvider( sdk );
			// Without a provider the action stops at the error dialog and the hook is never
			// called.
			if( ui == null ) {
				actionNotAvailable( getShell( ) );
			} else {
				run( ui );
			}

		}

		/**
		 * Subclasses use this to parent any dialogs they open from the hook.
		 */
		protected Shell getShell( ) {
			return shellProvider.getShell( );
		}

		protected abstract void run( ISDKUIProvider ui );
	}

	protected static class ConfigureSDKAction extends UIProviderAction {

		public ConfigureSDKAction( IShellProvider shellProvider, Supplier<IProject> project ) {
			super( shellProvider, project, Messages.AbstractBlackBerryTabletXMLHelper_configSDK );
		}

		@Override
		protected void run( ISDKUIProvider ui ) {
			ui.openSDKConfigurationUI( getShell( ), true );
		}
	}

	/**
	 * Opens the workbench preferences dialog on a single page, identified by the page ID given at
	 * construction.
	 */
	protected static class OpenPreferencePageAction extends AbstractBlackBerryTabletXMLEditorAction {

		private final IShellProvider shellProvider;
		private final String prefPageID;

		public OpenPreferencePageAction( IShellProvider shellProvider, ActionKind kind,
		        Supplier<IProject> project, String label, String prefPageID ) {
			super( kind, project, label );
			this.shellProvider = shellProvider;
			this.prefPageID = prefPageID;
		}

		public OpenPreferencePageAction( IShellProvider shellProvider, Supplier<IProject> project,
		        String label, String prefPageID ) {
			super( project, label );
			this.shellProvider = shellProvider;
			this.prefPageID = prefPageID;
		}

		@Override
		public void run( ) {
			// Passing the same ID as the only displayed ID filters the dialog so no other
			// preference pages are listed.
			PreferenceDialog dlg = PreferencesUtil.createPreferenceDialogOn(
			        shellProvider.getShell( ), prefPageID, new String[] { prefPageID }, null );
			dlg.open( );

		}
	}

	@Override
	public BBTSectionPart createGeneralAdvancedPart( FormFactory factory,
	        Supplier<IBlackBerryTabletSDKDescriptor> sdk ) {
		// The section part receives the SDK supplier rather than a resolved SDK.
		return new GeneralAdvancedPart( factory, sdk );
	}

}
