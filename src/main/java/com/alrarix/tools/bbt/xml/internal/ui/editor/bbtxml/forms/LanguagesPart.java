/*
 * Shows the languages of an app descriptor in a multi-select table and lets the user add or remove
 * them, passing the chosen language on to other parts. languageMap maps each locale key to its
 * display name and always holds the default key "*", and the table shows its entry set. A table
 * selection goes to languageSelected, which sets currentLanguage and notifies listeners registered
 * through the ISelectionProvider that getAdapter returns. Additions from the dialog or the
 * free-text field, and removals, run as undoable operations whose execute, undo and redo call
 * addLanguages and removeLanguages. Those two methods change both languageMap and the descriptor's
 * package locale list.
 */
package com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.forms;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.appdescriptor.Localized;
import com.alrarix.tools.bbt.xml.core.localization.ILocalizationManager;
import com.alrarix.tools.bbt.xml.internal.ui.BBTXMLUIPlugin;
import com.alrarix.tools.bbt.xml.internal.ui.util.FormFactory;
import com.alrarix.tools.ide.emf.edit.util.EditRecorder;
import com.alrarix.tools.utils.StringUtil;
import com.alrarix.tools.utils.collect.Block;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

public class LanguagesPart
    extends BBTSectionPart
    implements IAdaptable
{
    /**
     * Key of the entry for the default language: Remove is disabled while it is selected, it sorts
     * first, and it is the fallback when no other entry matches.
     */
    static final String  DEFAULT_LANGUAGE = "*";

    private TableViewer  languageTable;
    private Button       removeButton;
    private Text         otherText;
    private Button       addOtherButton;
    private ISelectionProvider languageSelectionProvider;
    /**
     * A copy-on-write list lets a listener add or remove listeners while an event is being
     * delivered.
     */
    private CopyOnWriteArrayList<ISelectionChangedListener> languageListeners = new CopyOnWriteArrayList<>();
    private AppDescriptor app;
    /**
     * Maps the normalized locale key to its display name; the table's input is this map's live
     * entry set, so changes show after a refresh.
     */
    private final Map<String, String> languageMap = Maps.newHashMap();
    /**
     * Holds the single selected language key, or null when zero or several rows are selected; it
     * starts at the default.
     */
    private String       currentLanguage = DEFAULT_LANGUAGE;
    private final ILocalizationManager l10nMgr = ILocalizationManager.INSTANCE;

    public LanguagesPart(FormFactory factory) {
        super(FormFactory.hfill(factory.section(Messages.EntryPointLocalizationPart_language, 3, 0)));

        factory.spacing(SWT.DEFAULT, 15);
        FormFactory.TableConfiguration tableConfig = FormFactory.TableConfiguration.create()
            .style(SWT.MULTI)
            .contents(new ArrayContentProvider())
            .labels(new LanguageLabelProvider())
            .input(languageMap.entrySet());
        languageTable = factory.table(tableConfig);
        languageTable.setComparator(new LanguageComparator());
        FormFactory.vstrut(350, FormFactory.span(2, FormFactory.getLayoutControl(languageTable)));
        // app is still null here, so the map gets only the default entry; the real languages
        // arrive with doSetFormInput.
        languageMap.putAll(getLanguages(app));
        languageTable.setInput(languageMap.entrySet());
        // Selects the default entry, which matches the initial currentLanguage.
        languageTable.setSelection(new StructuredSelection(getLanguageEntry(languageMap, currentLanguage)));

        // Sends the table's selected entries, as a list of map entries, to languageSelected, which
        // is named here by a string.
        Block<List<? extends Map.Entry<String, String>>> languageSelectionCallback = FormFactory.callback(this, "languageSelected", List.class);
        FormFactory.bindMultiSelection(languageTable, languageSelectionCallback);

        factory.buttonGroup(SWT.VERTICAL);
        FormFactory.bind(factory.button(Messages.LanguagesPart_addLabel), FormFactory.callback(this, "addLanguage"));
        removeButton = FormFactory.bind(factory.button(Messages.LanguagesPart_removeLabel),
                FormFactory.callback(this, "removeLanguage"));

        factory.done();

        factory.label(Messages.LanguagesPart_other);
        otherText = FormFactory.tooltip(factory.text(), Messages.LanguagesPart_otherTip);
        FormFactory.bindSelection(otherText, false, FormFactory.callback(this, "customLocale", String.class));
        FormFactory.bind(otherText, FormFactory.callback(this, "updateCustomEnabled", String.class));
        addOtherButton = FormFactory.bind(FormFactory.hfil(factory.button(Messages.LanguagesPart_addCustom)),
                FormFactory.callback(this, "addCustom"));
        // Stays disabled until updateCustomEnabled accepts the typed locale.
        addOtherButton.setEnabled(false);
        factory.done();
    }

    /**
     * Returns the language selection provider for ISelectionProvider, so other parts can follow
     * and set the chosen language; any other type goes to the platform adapter manager.
     */
    public Object getAdapter(Class adapter) {
        Object result;

        if (adapter == ISelectionProvider.class) {
            result = this.getLanguageSelectionProvider();
        } else {
            result = Platform.getAdapterManager().getAdapter(this, adapter);
        }

        return result;
    }

    @Override
    protected void doSetFormInput(Object input) {
        // Cleared first so that entries from a previous descriptor don't remain.
        this.languageMap.clear();

        if ((this.languageTable != null) && (input instanceof AppDescriptor)) {
            this.app = (AppDescriptor) input;
            this.languageMap.putAll(this.getLanguages(this.app));

            // The selection is kept and restored around setInput so that reloading the input
            // doesn't drop the user's rows.
            ISelection selection = this.languageTable.getSelection();

            this.languageTable.setInput(this.languageMap.entrySet());
            this.languageTable.setSelection(selection);
        } else {
            // Without a descriptor the map ends up with only the default entry, because
            // getLanguages(null) adds nothing else.
            this.languageTable.setSelection(StructuredSelection.EMPTY);
            this.app = null;
            this.languageMap.putAll(this.getLanguages(this.app));
            this.languageTable.refresh();
        }
    }


    /**
     * Created once and reused, so getAdapter and the event source always give the same provider
     * instance.
     */
    private ISelectionProvider getLanguageSelectionProvider() {
        if (this.languageSelectionProvider == null) {
            this.languageSelectionProvider = new ISelectionProvider() {
                @Override
                public void setSelection(ISelection selection) {
                    // Expects a structured selection whose first element is a locale key String,
                    // for example "fr"; an unknown key selects the default row, because
                    // getLanguageEntry falls back to it.
                    IStructuredSelection sel = (IStructuredSelection) selection;
                    // if empty, set default language selection
                    String lang = sel.isEmpty() ? DEFAULT_LANGUAGE : (String) sel.getFirstElement();

                    Map.Entry<String, String> entry = LanguagesPart.this.getLanguageEntry(LanguagesPart.this.languageMap,
                            lang);
                    LanguagesPart.this.languageTable.setSelection(new StructuredSelection(entry), true);
                    LanguagesPart.this.fireLanguageSelectionChanged(lang);
                }

                @Override
                public ISelection getSelection() {
                    // Reports only a single language; with zero or several rows selected the
                    // selection is empty.
                    return LanguagesPart.this.currentLanguage == null ? StructuredSelection.EMPTY
                            : new StructuredSelection(LanguagesPart.this.currentLanguage);
                }

                @Override
                public void addSelectionChangedListener(ISelectionChangedListener listener) {
                    // addIfAbsent keeps a listener that is registered twice from being notified
                    // twice.
                    LanguagesPart.this.languageListeners.addIfAbsent(listener);
                }

                public void removeSelectionChangedListener(ISelectionChangedListener listener) {
                    LanguagesPart.this.languageListeners.remove(listener);
                }
            };
        }

        return this.languageSelectionProvider;
    }

    /**
     * The event's selection is built from currentLanguage, and its source is the shared provider.
     * An exception from one listener is logged, so the remaining listeners are still called.
     */
    private void fireLanguageSelectionChanged(String language) {
        if (!this.languageListeners.isEmpty()) {
            StructuredSelection selection = (this.currentLanguage == null) ? StructuredSelection.EMPTY
                    : new StructuredSelection(this.currentLanguage);
            SelectionChangedEvent event = new SelectionChangedEvent(this.getLanguageSelectionProvider(), selection);
            for (ISelectionChangedListener next : this.languageListeners) {
                try {
                    next.selectionChanged(event);
                } catch (Exception e) {
                    BBTXMLUIPlugin.error("Uncaught exception in language selection listener.", e);
                }
            }
        }
    }

    /**
     * Example: selecting "*" and "fr" gives currentLanguage null and disables Remove, because the
     * default entry is among the selected rows. Selecting only "fr" gives "fr" and enables Remove.
     */
    void languageSelected(List<Map.Entry<String, String>> selection) {
        if (selection.size() == 1) {
            this.currentLanguage = selection.get(0).getKey();
        } else {
            this.currentLanguage = null;
        }

        boolean isDefaultSelected = false;
        for (Map.Entry<String, String> next : selection) {
            if (this.isDefaultLocale(next.getKey())) {
                isDefaultSelected = true;
            }
        }

        this.removeButton.setEnabled(!isDefaultSelected);
        // always notify of a change, also when not exactly one language is selected
        this.fireLanguageSelectionChanged(this.currentLanguage);
    }

    boolean isDefaultLocale(String locale) {
        return (LanguagesPart.DEFAULT_LANGUAGE.equals(locale));
    }

    /**
     * The dialog's elements are map entries, so each result is cast back. A LinkedHashMap keeps
     * the dialog's order, so the first chosen language is the one selected after adding. Cancel or
     * an empty result adds nothing.
     */
    void addLanguage() {
        ElementListSelectionDialog dlg = this.createLanguageSelectionDialog();

        if (dlg.open() == Window.OK) {
            final Map<String, String> toAdd = Maps.newLinkedHashMap();

            for (Object next : dlg.getResult()) {
                @SuppressWarnings("unchecked")
                Map.Entry<String, String> entry = (Map.Entry<String, String>) next;
                toAdd.put(entry.getKey(), entry.getValue());
            }

            if (!toAdd.isEmpty()) {
                this.executeAddLanguagesOperation(toAdd);
            }
        }
    }

    /**
     * Undo removes the same keys with removeLanguages, which also deletes LOCAL_TEXT objects keyed
     * by them; redo adds the keys again.
     */
    private void executeAddLanguagesOperation(final Map<String, String> toAdd) {
        this.execute(new AbstractOperation(Messages.LanguagesPart_addLangOp) {
            @Override
            public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
                LanguagesPart.this.addLanguages(toAdd);
                return Status.OK_STATUS;
            }

            public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
                LanguagesPart.this.removeLanguages(toAdd);
                return Status.OK_STATUS;
            }

            public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
                LanguagesPart.this.addLanguages(toAdd);
                return Status.OK_STATUS;
            }
        });
    }

    /**
     * Needs a non-empty map, because Iterables.get(..., 0) throws on an empty one; each caller
     * checks for or builds a non-empty map. The first entry is then selected through the provider,
     * which also notifies listeners.
     */
    private void addLanguages(Map<String, String> languages) {
        this.languageMap.putAll(languages);
        this.languageTable.refresh();

        app.getPackageLocale().addAll(languages.keySet());

        Map.Entry<String, String> firstAdded = Iterables.get(languages.entrySet(), 0);
        this.getLanguageSelectionProvider().setSelection(new StructuredSelection(firstAdded.getKey()));
    }

    /**
     * Collects every selected row and removes all of them as one undoable operation; undo brings
     * the keys and names back through addLanguages.
     */
    void removeLanguage() {
        final Map<String, String> toRemove = Maps.newLinkedHashMap();
        for (Object next : ((IStructuredSelection) this.languageTable.getSelection()).toList()) {
            @SuppressWarnings("unchecked")
            Map.Entry<String, String> entry = (Map.Entry<String, String>) next;
            toRemove.put(entry.getKey(), entry.getValue());
        }

        if (!toRemove.isEmpty()) {
            this.execute(new AbstractOperation(Messages.LanguagesPart_removeLangOp) {
                @Override
                public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
                    LanguagesPart.this.removeLanguages(toRemove);
                    return Status.OK_STATUS;
                }

                public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
                    LanguagesPart.this.addLanguages(toRemove);
                    return Status.OK_STATUS;
                }

                public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
                    LanguagesPart.this.removeLanguages(toRemove);
                    return Status.OK_STATUS;
                }
            });
        }
    }

    private void removeLanguages(Map<String, String> languages) {
        List<EObject> toRemove = Lists.newArrayList();
        // start recording
        EditRecorder.beginTriggers(this.app);
        try {
            for (String next : languages.keySet()) {
                this.app.getPackageLocale().remove(next);
                this.languageMap.remove(next);

                // Scans the whole descriptor tree for LOCAL_TEXT objects whose key equals the
                // removed locale. They are only collected here, because removing them while
                // eAllContents walks the tree would disturb the iteration.
                for (Iterator<EObject> iter = this.app.eAllContents(); iter.hasNext();) {
                    final EObject eObj = iter.next();
                    if (AppDescriptorPackage.Literals.LOCAL_TEXT.isInstance(eObj)) {
                        final Object key = eObj.eGet(AppDescriptorPackage.Literals.LOCAL_TEXT__KEY);
                        if (next.equals(key)) {
                            toRemove.add(eObj);
                        }
                    }
                }
            }

            if (!toRemove.isEmpty()) {
                for (EObject next : toRemove) {
                    EcoreUtil.remove(next);
                }
            }
        } finally {
            // stop recording
            EditRecorder.endTriggers(this.app);
        }

        this.languageTable.refresh();
    }

    /**
     * Builds the entries: first the default, then each non-blank declared package locale that is
     * known or validates with a severity below WARNING, keyed by its normalized form. A null app
     * gives only the default.
     */
    private Map<String, String> getLanguages(AppDescriptor app) {
        Map<String, String> result = Maps.newHashMap();

        // add the default key
        result.put(DEFAULT_LANGUAGE, Messages.EntryPointLocalizationPart_dfltLang);

        if (app != null) {
            for (String next : app.getPackageLocale()) {
                if (!StringUtil.isBlank(next) && (this.l10nMgr.exists(next) || this.l10nMgr.validateLocale(next).getSeverity() < IStatus.WARNING)) {
                    result.put(this.l10nMgr.normalize(next), this.l10nMgr.getLocaleName(next));
                }
            }

            // track any custom locales
            Iterator<Localized> iter = this.allLocalizedText(app);
            while (iter.hasNext()) {
                Set<String> custom = Sets.difference(iter.next().getValues()
                        .keySet(), result.keySet());
                if (!custom.isEmpty()) {
                    // Sets.difference is a live view of result's keys, so it is copied before
                    // result is changed inside the loop.
                    for (String next : ImmutableList.copyOf(custom)) {
                        result.put(this.l10nMgr.normalize(next), this.l10nMgr.getLocaleName(next));
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns the entry whose key equals language (null counts as "*"). Otherwise it returns the
     * default entry, or null if the map has neither. Example: "de" is absent from {"*", "fr"}, so
     * the "*" entry is returned.
     */
    private Map.Entry<String, String> getLanguageEntry(Map<String, String> languages, String language) {
        Map.Entry<String, String> result = null;
        Map.Entry<String, String> defaultEntry = null;

        String lang = language == null ? DEFAULT_LANGUAGE : language;
        for (Map.Entry<String, String> next : languages.entrySet()) {
            if (next.getKey().equals(lang)) {
                result = next;
                break;
            }

            if (isDefaultLocale(next.getKey())) {
                defaultEntry = next;
            }
        }

        // fall back to the default language entry
        if (result == null) {
            result = defaultEntry;
        }

        return result;
    }

    private Iterator<Localized> allLocalizedText(AppDescriptor app) {
        return Iterators.filter(app.eAllContents(), Localized.class);
    }

    private ElementListSelectionDialog createLanguageSelectionDialog() {
        ElementListSelectionDialog result = new ElementListSelectionDialog(this.getSection().getShell(),
                new LanguageLabelProvider());
        // With an empty filter that matches everything, the whole list shows when the dialog
        // opens.
        result.setMatchEmptyString(true);
        result.setIgnoreCase(true);
        result.setMultipleSelection(true);
        result.setMessage(Messages.LanguagesPart_addDlgMsg);
        result.setEmptyListMessage(Messages.LanguagesPart_addDlgEmpty);
        result.setTitle(Messages.LanguagesPart_addDlgTitle);
        result.setFilter("");

        // gather all of the supported languages that are not already declared
        SortedMap<String, String> elements = Maps.newTreeMap(new LocaleGrouping().compound(Ordering.<String> natural()));

        elements.putAll(this.l10nMgr.getCustomLocales());
        // Supported locales are put last, so their names replace custom ones for the same key.
        elements.putAll(this.l10nMgr.getSupportedLocales());

        // entriesOnlyOnLeft keeps only keys that are not already in languageMap, so declared
        // languages aren't offered again.
        result.setElements(Iterables.toArray(Maps.difference(elements, this.languageMap).entriesOnlyOnLeft().entrySet(),
                Object.class));
        return result;
    }

    /**
     * Revalidates before adding, so only a locale that updateCustomEnabled accepts is added. The
     * locale is normalized, named with getLocaleName(locale, true), added as an undoable
     * operation, and then the field is cleared.
     */
    void customLocale(String locale) {
        this.updateCustomEnabled(locale);

        if (this.addOtherButton.isEnabled()) {
            locale = this.l10nMgr.normalize(locale);
            this.executeAddLanguagesOperation(Collections.singletonMap(locale, this.l10nMgr.getLocaleName(locale, true)));
            this.otherText.setText("");
        }
    }

    /**
     * Blank input disables the button and removes the field's message. Otherwise the normalized
     * locale is accepted if the localization manager knows it or validation is below WARNING. A
     * rejected locale shows the validation message on the field, keyed by l10nMgr, so the next
     * check replaces or removes it.
     */
    void updateCustomEnabled(String locale) {
        boolean enabled = false;

        if (!StringUtil.isBlank(locale)) {
            locale = this.l10nMgr.normalize(locale);
            IStatus status = this.l10nMgr.exists(locale) ? Status.OK_STATUS : this.l10nMgr.validateLocale(locale);
            enabled = status.getSeverity() < IStatus.WARNING;

            if (!enabled) {
                this.getMessageManager().addMessage(this.l10nMgr, status.getMessage(), status,
                        toMessageProviderSeverity(status.getSeverity()), this.otherText);
            } else {
                this.getMessageManager().removeMessage(this.l10nMgr, this.otherText);
            }

        } else {
            this.getMessageManager().removeMessage(this.l10nMgr, this.otherText);
        }

        this.addOtherButton.setEnabled(enabled);
    }

    void addCustom() {
        this.customLocale(this.otherText.getText());
    }

    private class LanguageLabelProvider
        extends LabelProvider
    {
        @Override
        public String getText(Object element) {
            @SuppressWarnings("unchecked")
            Map.Entry<String, String> entry = (Map.Entry<String, String>) element;
            return entry.getValue();
        }
    }

    /**
     * Sets only the category; rows within one category then follow ViewerComparator's default
     * label comparison.
     */
    private class LanguageComparator
        extends ViewerComparator
    {
        private final LocaleGrouping grouping;

        LanguageComparator() {
            this.grouping = new LocaleGrouping();
        }

        @Override
        public int category(Object element) {
            @SuppressWarnings("unchecked")
            Map.Entry<String, String> entry = (Map.Entry<String, String>) element;
            return this.grouping.category(entry.getKey());
        }
    }

    /**
     * hostLanguage is the platform locale up to '_', so "en_US" gives "en".
     */
    private class LocaleGrouping
        extends Ordering<String>
    {
        private final String hostLanguage;

        LocaleGrouping() {
            String currentLocale = Platform.getNL();
            int sep = currentLocale.indexOf('_');
            this.hostLanguage = (sep < 0) ? currentLocale : currentLocale.substring(0, sep);
        }

        public int compare(String o1, String o2) {
            return category(o1) - category(o2);
        }

        /**
         * Categories are 0 for "*", 1 when the part before '-' equals the host language (such as
         * "en-GB" with host "en"), 2 for a custom locale and 3 otherwise. compare subtracts them,
         * which stays within -3 to 3.
         */
        int category(String locale) {
            int result = 3;

            if (LanguagesPart.this.isDefaultLocale(locale)) {
                result = 0;
            } else {
                int sep = locale.indexOf('-');
                String language = (sep < 0) ? locale : locale.substring(0, sep);
                if (language.equals(this.hostLanguage)) {
                    result = 1;
                } else if (LanguagesPart.this.l10nMgr.isCustomLocale(locale)) {
                    result = 2;
                }
            }

            return result;
        }
    }
}
