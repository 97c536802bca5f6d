/*
 * Exercises ProblemManager outside a running workbench. Static mocks of PlatformUI and
 * ResourcesPlugin route shared images and the workspace to mocks, and every workspace-root file
 * lookup returns the one mocked IFile. Each test builds a fresh manager over an in-memory resource
 * holding one AppDescriptor and attaches it to that file. It then feeds the manager an error
 * diagnostic that points at the descriptor, and checks problem lookup, listener registration,
 * notification across a transaction and table decoration. tearDown disposes the manager before
 * closing the static mocks. A static mock left open on this thread would make the next mockStatic
 * of the same class fail.
 */
package com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorFactory;
import com.alrarix.tools.utils.elements.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.emf.common.util.BasicDiagnostic;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

class ProblemManagerTest {

	private final IWorkspace workspace = mock(IWorkspace.class);
	private final IFile file = mock(IFile.class);
	private final ISharedImages images = mock(ISharedImages.class);
	/**
	 * The resource gives the descriptor a URI fragment, which the transaction test stores in the
	 * marker's element attribute to name it.
	 */
	private final Resource resource = new ResourceImpl(URI.createPlatformResourceURI("/p/bar-descriptor.xml", true));
	private final AppDescriptor app = AppDescriptorFactory.eINSTANCE.createAppDescriptor();
	/**
	 * Static mocks are bound to the thread that opened them, so they take effect on the test
	 * thread only.
	 */
	private MockedStatic<PlatformUI> ui;
	private MockedStatic<ResourcesPlugin> plugin;
	private ProblemManager manager;

	@BeforeEach
	void setUp() {
		// Creates the SWT display on the test thread before anything asks for one, so the Shell
		// and Image of the decoration test use it.
		Display.getDefault();
		// The workbench's shared images and the workspace outside a running workbench.
		ui = mockStatic(PlatformUI.class);
		plugin = mockStatic(ResourcesPlugin.class);
		IWorkbench workbench = mock(IWorkbench.class);
		IWorkspaceRoot root = mock(IWorkspaceRoot.class);
		ui.when(PlatformUI::getWorkbench).thenReturn(workbench);
		when(workbench.getSharedImages()).thenReturn(images);
		plugin.when(ResourcesPlugin::getWorkspace).thenReturn(workspace);
		when(workspace.getRoot()).thenReturn(root);
		// Every path resolves to the same mocked file, so whatever file the manager looks up is
		// the one the tests stub.
		when(root.getFile(any())).thenReturn(file);
		// The workspace is the same mock whether reached from the file or from ResourcesPlugin,
		// which is the mock the listener test verifies against.
		when(file.getWorkspace()).thenReturn(workspace);
		resource.getContents().add(app);
		// The second argument is the marker attribute that the transaction test stubs to hold the
		// descriptor's URI fragment.
		manager = new ProblemManager("com.alrarix.tools.bbt.xml.core.bbtXMLProblem", "element", "feature");
	}

	@AfterEach
	void tearDown() {
		// The manager is disposed while the static mocks are still open, so anything dispose
		// reaches through the workbench or workspace still hits the mocks.
		manager.dispose();
		plugin.close();
		ui.close();
	}

	/**
	 * Wraps a single ERROR child whose data holds only app, so app has one problem and any other
	 * object has none.
	 */
	private void injectError() {
		BasicDiagnostic diagnostic = new BasicDiagnostic();
		diagnostic.add(new BasicDiagnostic(Diagnostic.ERROR, "test", 0, "bad", new Object[] {app}));
		manager.injectProblems(diagnostic);
	}

	@Test
	void problemsKeptByTheCallerStayThoseOfTheirObject() throws Exception {
		AppDescriptor other = AppDescriptorFactory.eINSTANCE.createAppDescriptor();
		resource.getContents().add(other);
		manager.attach(resource, file);
		injectError();

		Collection<Pair<Integer, String>> problems = manager.getProblems(other, null);
		// Queried after other's problems are fetched but before they are copied, so the assertion
		// also covers a collection that a later query could refill.
		manager.getProblemSeverity(app, null);
		assertEquals(List.of(), List.copyOf(problems));
	}

	@Test
	void problemsInjectedBeforeTheFileIsAttachedLeaveTheMarkerListenerRegistered() throws Exception {
		injectError();
		manager.attach(resource, file);
		verify(workspace).addResourceChangeListener(any(), eq(IResourceChangeEvent.POST_CHANGE));
	}

	@Test
	void markerChangesReadWhileTheTransactionClosesAreNotified() throws Exception {
		manager.attach(resource, file);
		List<EObject> notified = new ArrayList<>();
		manager.addProblemListener(file, event -> event.getTargetObjects().forEach(notified::add));
		IMarker marker = mock(IMarker.class);
		// The marker names app by its URI fragment and carries error severity, so processing it
		// yields app as the target object.
		when(marker.getAttribute("element", null)).thenReturn(resource.getURIFragment(app));
		when(marker.getAttribute(IMarker.SEVERITY, 0)).thenReturn(IMarker.SEVERITY_ERROR);
		// reading tells the test thread that findMarkers has started; closed is released only
		// after closeTransaction returns, and the 500 ms wait bounds how long the worker blocks if
		// the close is held back.
		CountDownLatch reading = new CountDownLatch(1);
		CountDownLatch closed = new CountDownLatch(1);
		when(file.findMarkers(any(), anyBoolean(), anyInt())).thenAnswer(invocation -> {
			reading.countDown();
			// The UI closes the transaction meanwhile, unless the lock holds it back.
			closed.await(500, TimeUnit.MILLISECONDS);
			return new IMarker[] {marker};
		});
		when(file.getType()).thenReturn(IResource.FILE);
		// The delta reports one marker change on the file and hands itself to whatever visitor it
		// is given, so processChanges walks exactly this delta.
		IResourceDelta delta = mock(IResourceDelta.class);
		when(delta.getResource()).thenReturn(file);
		when(delta.getMarkerDeltas()).thenReturn(new IMarkerDelta[] {mock(IMarkerDelta.class)});
		doAnswer(invocation -> ((IResourceDeltaVisitor) invocation.getArgument(0)).visit(delta))
				.when(delta).accept(any(IResourceDeltaVisitor.class));
		IResourceChangeEvent event = mock(IResourceChangeEvent.class);
		when(event.getDelta()).thenReturn(delta);

		// The order matters: the transaction is open before the worker starts, and
		// closeTransaction runs while the worker is still inside its marker read.
		manager.openTransaction();
		Thread workspaceThread = new Thread(() -> manager.processChanges(event));
		workspaceThread.start();
		// Waits until the worker is inside findMarkers, so closeTransaction overlaps the read.
		reading.await();
		manager.closeTransaction();
		closed.countDown();
		workspaceThread.join();
		// The listener must have received app exactly once.
		assertEquals(List.of(app), notified);
	}

	@Test
	void aTableWhoseDelegatorTurnsToTheManagersDecoratorShowsItsDecorations() throws Exception {
		// Every shared image the decorator asks for is the missing-image descriptor, which is
		// enough to make a decorated image differ from plain.
		when(images.getImageDescriptor(any())).thenReturn(ImageDescriptor.getMissingImageDescriptor());
		manager.attach(resource, file);
		injectError();
		Shell shell = new Shell();
		Image plain = new Image(shell.getDisplay(), 16, 16);
		// The delegator starts with no delegate, and the viewer is built and filled before it gets
		// one.
		ProblemDecorator.Delegator delegator = new ProblemDecorator.Delegator();
		TableViewer viewer = new TableViewer(shell);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setLabelProvider(new DecoratingLabelProvider(new LabelProvider() {
			@Override
			public Image getImage(Object element) {
				return plain;
			}
		}, delegator));
		viewer.setInput(List.of(app));

		// The delegate is set after setInput and no refresh is called, so the viewer must update
		// its labels when the delegate changes.
		delegator.setDelegate(manager.getProblemDecorator());
		// Any other image than plain shows that the error decoration was applied.
		assertNotSame(plain, viewer.getTable().getItem(0).getImage());
		shell.dispose();
		// The test created this Image, so disposing the shell does not free it.
		plain.dispose();
	}
}
