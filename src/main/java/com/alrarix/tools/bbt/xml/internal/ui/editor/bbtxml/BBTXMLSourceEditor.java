/*
 * Hosts a TextEditor as one page of a multi-page FormEditor, implementing IFormPage by hand
 * because a text editor has no managed form. setActive passes the page's activity to the shared
 * IBBTXMLDocument as its reparsing flag, and dispose turns the flag off if the page is still
 * active. The outline is created on the first adapter request, and this page disposes it. The
 * nested Configuration colors XML partitions, and MarkerResolutionProcessor turns marker
 * resolutions into quick-assist proposals.
 */
package com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml;

import com.google.common.collect.Lists;
import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.text.XMLPartitionScanner;
import com.alrarix.tools.bbt.xml.internal.ui.quickfix.QuickFixCompletionProposal;

import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.quickassist.IQuickAssistAssistant;
import org.eclipse.jface.text.quickassist.IQuickAssistInvocationContext;
import org.eclipse.jface.text.quickassist.IQuickAssistProcessor;
import org.eclipse.jface.text.quickassist.QuickAssistAssistant;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.DefaultAnnotationHover;
import org.eclipse.jface.text.source.IAnnotationHover;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IMarkerResolution;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.IFormPage;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.MarkerAnnotation;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

/**
 * The Source page of the {@link BBTXMLEditor}: a text editor on the document of the shared
 * provider. The text is reparsed into the model only while this page is active.
 */
public class BBTXMLSourceEditor extends TextEditor implements IFormPage {
    /**
     * The owning form editor, set by initialize.
     */
    private FormEditor editor;
    private Control partControl;
    /**
     * Stays -1 until the form editor assigns the tab index through setIndex.
     */
    private int index = -1;
    private boolean active;
    /**
     * Created on the first outline request and owned by this page, which disposes it.
     */
    private BBTXMLOutlinePage outline;

    public BBTXMLSourceEditor(BBTXMLDocumentProvider provider) {
        setDocumentProvider(provider);
        setSourceViewerConfiguration(new Configuration());
    }

    @Override
    public void createPartControl(Composite parent) {
        super.createPartControl(parent);
        // Kept so getPartControl can return the page's container; it is null before
        // createPartControl runs.
        partControl = parent;
    }

    @Override
    public void dispose() {
        // Switches reparsing off while the document is still reachable through the provider,
        // before super.dispose.
        if (active) {
            setActive(false);
        }
        if (outline != null) {
            outline.dispose();
        }
        super.dispose();
    }

    /** The text of the page's tab. */
    @Override
    public String getTitle() {
        return Messages.BBTXMLSourceEditor_title;
    }

    @Override
    public void initialize(FormEditor editor) {
        this.editor = editor;
    }

    @Override
    public FormEditor getEditor() {
        return editor;
    }

    /** A text page has no managed form. */
    @Override
    public IManagedForm getManagedForm() {
        return null;
    }

    /** Enables reparsing of the text while the page is active. */
    @Override
    public void setActive(boolean active) {
        this.active = active;
        // The provider can return null when the input has no document; then only the flag changes.
        IBBTXMLDocument doc = ((BBTXMLDocumentProvider) getDocumentProvider()).getBBTXMLDocument(getEditorInput());
        if (doc != null) {
            doc.setReparsingEnabled(active);
        }
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public boolean canLeaveThePage() {
        // The text page never blocks a page switch, even when the text does not parse.
        return true;
    }

    @Override
    public Control getPartControl() {
        return partControl;
    }

    @Override
    public String getId() {
        return "source"; //$NON-NLS-1$
    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public boolean isEditor() {
        return true;
    }

    /** The outline of the text, which the form editor's outline shows while this page is active. */
    @Override
    public <T> T getAdapter(Class<T> adapter) {
        // Only the first successful request builds the outline. If no document is available yet,
        // null is returned and a later request tries again.
        if (adapter == IContentOutlinePage.class && outline == null) {
            IBBTXMLDocument doc = ((BBTXMLDocumentProvider) getDocumentProvider()).getBBTXMLDocument(getEditorInput());
            if (doc != null) {
                outline = new BBTXMLOutlinePage(this, doc);
            }
        }
        return adapter == IContentOutlinePage.class ? adapter.cast(outline) : super.getAdapter(adapter);
    }

    @Override
    public boolean selectReveal(Object object) {
        // Always declines to reveal objects passed in through the form page interface.
        return false;
    }

    /**
     * Colors tags and comments of the "__bbtxml_partitioning" partitions, shows marker hovers and
     * offers marker resolutions as quick assists.
     */
    private static class Configuration extends SourceViewerConfiguration {
        @Override
        public String getConfiguredDocumentPartitioning(ISourceViewer sourceViewer) {
            // Must match the partitioning under which the document's partitioner is installed;
            // otherwise the reconciler sees only the default content type.
            return "__bbtxml_partitioning"; //$NON-NLS-1$
        }

        @Override
        public String[] getConfiguredContentTypes(ISourceViewer sourceViewer) {
            return new String[] { IDocument.DEFAULT_CONTENT_TYPE, XMLPartitionScanner.XML_TAG, XMLPartitionScanner.XML_COMMENT };
        }

        @Override
        public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {
            PresentationReconciler result = new PresentationReconciler();
            result.setDocumentPartitioning(getConfiguredDocumentPartitioning(sourceViewer));
            // A null color leaves the text outside tags and comments in the widget's default
            // foreground.
            color(result, IDocument.DEFAULT_CONTENT_TYPE, null);
            color(result, XMLPartitionScanner.XML_TAG, new Color(0, 0, 128));
            color(result, XMLPartitionScanner.XML_COMMENT, new Color(63, 127, 95));
            return result;
        }

        private static void color(PresentationReconciler reconciler, String contentType, Color color) {
            // A scanner with no rules returns its default token for every character, so all
            // partitions of the type get one color.
            RuleBasedScanner scanner = new RuleBasedScanner();
            scanner.setDefaultReturnToken(new Token(new TextAttribute(color)));
            // The same object acts as damager and repairer for the content type.
            DefaultDamagerRepairer damagerRepairer = new DefaultDamagerRepairer(scanner);
            reconciler.setDamager(damagerRepairer, contentType);
            reconciler.setRepairer(damagerRepairer, contentType);
        }

        @Override
        public IAnnotationHover getAnnotationHover(ISourceViewer sourceViewer) {
            return new DefaultAnnotationHover();
        }

        @Override
        public IQuickAssistAssistant getQuickAssistAssistant(ISourceViewer sourceViewer) {
            QuickAssistAssistant result = new QuickAssistAssistant();
            // Quick assist, not content assist, is where marker resolutions are offered.
            result.setQuickAssistProcessor(new MarkerResolutionProcessor());
            return result;
        }
    }

    /**
     * Proposes the resolutions of the markers at the caret, such as the quick fixes of problems.
     */
    private static class MarkerResolutionProcessor implements IQuickAssistProcessor {
        @Override
        public String getErrorMessage() {
            return null;
        }

        @Override
        public boolean canFix(Annotation annotation) {
            return (annotation instanceof MarkerAnnotation)
                && IDE.getMarkerHelpRegistry().hasResolutions(((MarkerAnnotation) annotation).getMarker());
        }

        @Override
        public boolean canAssist(IQuickAssistInvocationContext invocationContext) {
            // There are no proposals apart from those tied to marker annotations.
            return false;
        }

        @Override
        public ICompletionProposal[] computeQuickAssistProposals(IQuickAssistInvocationContext invocationContext) {
            List<ICompletionProposal> result = Lists.newArrayList();
            int offset = invocationContext.getOffset();
            // A viewer without an annotation model gives an empty proposal list.
            IAnnotationModel model = invocationContext.getSourceViewer().getAnnotationModel();
            if (model != null) {
                for (Iterator<Annotation> iter = model.getAnnotationIterator(); iter.hasNext();) {
                    Annotation next = iter.next();
                    // Example: a marker at offset 10 with length 5 matches caret offsets 10
                    // through 15.
                    Position position = model.getPosition(next);
                    // The caret may also be just after the marked text.
                    if ((position != null) && (offset >= position.getOffset())
                            && (offset <= position.getOffset() + position.getLength()) && canFix(next)) {
                        IMarker marker = ((MarkerAnnotation) next).getMarker();
                        // Each resolution of each matching marker becomes one proposal, so two
                        // overlapping markers with two fixes each give four proposals.
                        for (IMarkerResolution resolution : IDE.getMarkerHelpRegistry().getResolutions(marker)) {
                            result.add(new QuickFixCompletionProposal(resolution, marker));
                        }
                    }
                }
            }
            return result.toArray(new ICompletionProposal[result.size()]);
        }
    }
}
