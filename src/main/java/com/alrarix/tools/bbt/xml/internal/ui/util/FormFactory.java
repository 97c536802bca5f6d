/*
 * Builds SWT, JFace and Forms widget trees around a moving "current parent": composite, sash,
 * buttonGroup and the section methods open a new container and make it current, and done() returns
 * to the enclosing container. When a FormToolkit is supplied, widgets are created or adapted
 * through it; otherwise plain SWT constructors are used. Static helpers edit GridData, GridLayout
 * and FormData in place and attach listeners that forward events to Block callbacks. Selection and
 * check-state listeners bound to viewers are also stored on the viewer's control, so the table
 * select-all buttons can replay events to them. Tables are built from a TableConfiguration;
 * per-column label providers split one table label provider and share a disposal count.
 */
package com.alrarix.tools.bbt.xml.internal.ui.util;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.alrarix.tools.bbt.internal.core.utils.Adaptables;
import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.validation.ProblemDecorator;
import com.alrarix.tools.bbt.xml.ui.dialogs.ColorSelector;
import com.alrarix.tools.utils.MethodBinding;
import com.alrarix.tools.utils.Reflector;
import com.alrarix.tools.utils.collect.Block;
import com.alrarix.tools.utils.collect.Predicates2;
import com.alrarix.tools.utils.ui.controls.ImageWell;
import com.alrarix.tools.utils.ui.jface.ITableColumnDataProvider;
import com.alrarix.tools.utils.ui.jface.ITableEditingSupportProvider;
import com.alrarix.tools.utils.ui.jface.ITableToolTipProvider;
import com.alrarix.tools.utils.ui.jface.IToolTipProvider;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ICheckable;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.forms.HyperlinkGroup;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

public class FormFactory {

  /**
   * When set, combo and table label providers that are ILabelProviders are wrapped in a
   * DecoratingLabelProvider as the viewer is created, so it must be set before those viewers are
   * built.
   */
  private ILabelDecorator implicitLabelDecorator;
  /**
   * Null when the factory was made with on(Composite); the create helpers then fall back to plain
   * SWT constructors and adapt() does nothing.
   */
  private FormToolkit implicitToolkit;
  /**
   * Container that receives every widget created by the instance methods; composite, sash,
   * buttonGroup and the section methods replace it, and done() moves it back up.
   */
  private Composite implicitParent;
  /**
   * Group created by hyperlinks() and cleared by hyperlinksDone(); hyperlink() adds to it, so
   * hyperlinks() has to be called before any hyperlink().
   */
  private HyperlinkGroup hyperlinks;

  /**
   * Selection provider over the buttons of one composite, whose selection is the button clicked
   * last. on() attaches it to the composite, and finish(), run from done(), collects and binds the
   * buttons.
   */
  private static class ButtonGroup implements ISelectionProvider, Block<Button> {
    /**
     * Copy-on-write iteration lets a listener add or remove listeners while apply() is notifying
     * without a ConcurrentModificationException, and addIfAbsent keeps a listener from being
     * registered twice.
     */
    private final CopyOnWriteArrayList<ISelectionChangedListener> listeners = new CopyOnWriteArrayList<>();
    private final List<Button> buttons = new ArrayList<>(3);
    /**
     * Last button passed to apply(); null means the group reports an empty selection.
     */
    private Button selection;

    /**
     * Stores the group in the composite's data under the class name, so finish() can find it later
     * from the composite alone.
     */
    static ButtonGroup on(Composite group) {
      ButtonGroup result = new ButtonGroup();
      group.setData(ButtonGroup.class.getName(), result);
      return result;
    }

    /**
     * Called by done() for every container being closed and does nothing when the container has no
     * group. Only Button children present at that moment are collected, so buttons must be created
     * between buttonGroup() and done().
     */
    static void finish(Composite group) {
      ButtonGroup buttonGroup = (ButtonGroup)group.getData(ButtonGroup.class.getName());
      if (buttonGroup != null) {
        for (Control next: group.getChildren()) {
          if (next instanceof Button) {
            Button b = (Button)next;
            buttonGroup.buttons.add(b);
            // Each click then reaches apply() with the clicked button, which updates the selection
            // and notifies listeners.
            FormFactory.bind(b, buttonGroup);
          }
        }
      }
    }

    /**
     * Listeners registered here get the group's events; bindSingleSelection relies on this for the
     * select-all buttons.
     */
    @Override
    public void addSelectionChangedListener(ISelectionChangedListener listener) {
      listeners.addIfAbsent(listener);
    }

    @Override
    public void removeSelectionChangedListener(ISelectionChangedListener listener) {
      listeners.remove(listener);
    }

    @Override
    public ISelection getSelection() {
      return selection == null ? StructuredSelection.EMPTY : new StructuredSelection(selection);
    }

    /**
     * Only the first element of a structured selection counts, and only if it is one of this
     * group's buttons. Anything else, including an empty or non-structured selection, clears the
     * selection, and listeners are notified either way.
     */
    @Override
    public void setSelection(ISelection selection) {
      Button newSelection = null;
      
      if (selection instanceof IStructuredSelection) {
        IStructuredSelection ssel = (IStructuredSelection)selection;
        if (!ssel.isEmpty() && buttons.contains(ssel.getFirstElement())) {
          newSelection = (Button)ssel.getFirstElement();
        }
      }
      apply(newSelection);
    }

    /**
     * Also the Block every button is bound to. It notifies even when the same button is clicked
     * twice, so repeated clicks on "select all" repeat the action.
     */
    @Override
    public void apply(Button input) {
      selection = input;
      // The event is built only when someone will receive it.
      if (!listeners.isEmpty()) {
        SelectionChangedEvent event = new SelectionChangedEvent(this, getSelection());
        for (ISelectionChangedListener next: listeners) {
          next.selectionChanged(event);
        }
      }
    }
  }

  /**
   * Uses the managed form's toolkit and the form body as the root container.
   */
  private FormFactory(IManagedForm managedForm) {
    this(managedForm.getToolkit(), managedForm.getForm().getBody());
  }

  /**
   * The root's existing layout is replaced by a one-column GridLayout with zero margins, so
   * anything set on the root before this is discarded.
   */
  private FormFactory(FormToolkit toolkit, Composite root) {
    this.implicitToolkit = toolkit;
    this.implicitParent = root;
    this.zeroMarginLayout(this.implicitParent);
  }

  public static FormFactory on(IManagedForm managedForm) {
    return new FormFactory(managedForm);
  }

  /**
   * No toolkit, so every widget is created with plain SWT and left unadapted.
   */
  public static FormFactory on(Composite root) {
    return new FormFactory(null, root);
  }

  /**
   * Walks up from the current parent to the nearest ScrolledForm, sets its title and decorates its
   * heading through the toolkit; it does nothing if no ScrolledForm encloses the current parent.
   */
  public void setFormTitle(String title) {
    for (Composite c = this.implicitParent; c != null; c = c.getParent()) {
      if (c instanceof ScrolledForm) {
        ScrolledForm form = (ScrolledForm)c;
        form.setText(title);
        this.implicitToolkit.decorateFormHeading(form.getForm());
        break;
      }
    }
  }

  public void setLabelDecorator(ILabelDecorator labelDecorator) {
    implicitLabelDecorator = labelDecorator;
  }

  /**
   * Both adapt overloads are no-ops without a toolkit, which lets creation code call them
   * unconditionally.
   */
  private void adapt(Control control, boolean trackFocus, boolean trackKeyboard) {
    if (implicitToolkit != null) {
      implicitToolkit.adapt(control, trackFocus, trackKeyboard);
    }
  }
  
  private void adapt(Composite composite) {
    if (implicitToolkit != null) {
      implicitToolkit.adapt(composite);
    }
  }

  /**
   * The horizontal sash fills its cell in both directions and becomes the current parent, so the
   * following containers become its panes until done() is called.
   */
  public SashForm sash() {
    SashForm result = new SashForm(this.implicitParent, SWT.HORIZONTAL);
    result.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
    adapt(result);
    this.implicitParent = result;
    return result;
  }
  
  private void zeroMarginLayout(Composite composite) {
    GridLayout layout = new GridLayout(1, false);
    layout.marginWidth = 0;
    layout.marginHeight = 0;
    composite.setLayout(layout);
  }
  
  public static <C extends Composite> C noMargins(C composite) {
    return margins(composite, 0, 0, 0, 0);
  }
  
  /**
   * marginWidth and marginHeight are zeroed first, so the four per-side values become the whole
   * margin; -1 keeps that side's current value. Example: margins(c, 5, -1, 5, -1) on a fresh
   * GridLayout gives 5 pixels left and right and 0 top and bottom, because the default 5-pixel
   * width and height are cleared and the per-side defaults stay 0.
   */
  public static <C extends Composite> C margins(C composite, int left, int top, int right, int bottom) {
    GridLayout layout = getLayout(composite);
    
    layout.marginWidth = 0;
    layout.marginHeight = 0;
    
    if (left != -1) {
      layout.marginLeft = left;
    }
    if (top != -1) {
      layout.marginTop = top;
    }
    if (right != -1) {
      layout.marginRight = right;
    }
    if (bottom != -1) {
      layout.marginBottom = bottom;
    }
    
    return composite;
  }

  /**
   * When tryCast yields null, because there is no layout or it is of another kind such as a
   * FormLayout, a new GridLayout replaces it.
   */
  private static GridLayout getLayout(Composite c) {
    GridLayout result = Reflector.tryCast(c.getLayout(), GridLayout.class);
    if (result == null) {
      result = new GridLayout();
      c.setLayout(result);
    }
    return result;
  }

  /**
   * The layout data is cast directly, so a control that already carries other layout data, such as
   * FormData, throws ClassCastException. Every static grid helper below goes through this method,
   * creates GridData on first use and then edits it in place.
   */
  public static GridData gridData(Control c) {
    GridData result = (GridData) c.getLayoutData();
    if (result == null) {
      result = new GridData();
      c.setLayoutData(result);
    }
    return result;
  }
  
  /**
   * Returns the control whose layout data places this one in its parent grid. A Table or Tree is
   * taken to its parent, and one level higher when that parent uses a column layout. Example: a
   * table built by table() with columns sits in a TableColumnLayout composite inside the
   * container, so the container is returned. A control whose parent is a Section yields the
   * Section.
   */
  public static Control getLayoutControl(Control control) {
    Control result = control;
    if (control instanceof Table || control instanceof Tree) {
      result = control.getParent();
      Layout layout = control.getParent().getLayout();
      if (layout instanceof TableColumnLayout || layout instanceof TreeColumnLayout) {
        result = result.getParent();
      }
    } else if (control.getParent() instanceof Section) {
      result = control.getParent();
    }
    return result;
  }
  
  public static Control getLayoutControl(Viewer viewer) {
    return getLayoutControl(viewer.getControl());
  }
  
  public static <C extends Control> C span(int columns, C control) {
    gridData(control).horizontalSpan = columns;
    return control;
  }

  public static <V extends Viewer> V span(int columns, V viewer) {
    span(columns, viewer.getControl());
    return viewer;
  }

  /**
   * Each axis either fills and grabs extra space or does neither; a non-filled axis aligns to the
   * start horizontally and to the center vertically.
   */
  public static <C extends Control> C fill(boolean horizontal, boolean vertical, C control) {
    GridData gd = gridData(control);
    gd.horizontalAlignment = horizontal ? GridData.FILL : GridData.BEGINNING;
    gd.verticalAlignment = vertical ? GridData.FILL : SWT.CENTER;
    gd.grabExcessHorizontalSpace = horizontal;
    gd.grabExcessVerticalSpace = vertical;
    return control;
  }
  
  public static <V extends Viewer> V fill(boolean horizontal, boolean vertical, V viewer) {
    fill(horizontal, vertical, viewer.getControl());
    return viewer;
  }
  
  public static <C extends Control> C fill(C control) {
    return fill(true, true, control);
  }
  
  public static <V extends Viewer> V fill(V viewer) {
    fill(viewer.getControl());
    return viewer;
  }
  
  public static <C extends Control> C hfill(C control) {
    return fill(true, false, control);
  }
  
  /**
   * Fills horizontally without grabbing extra space and leaves the vertical settings untouched,
   * unlike hfill, which also resets vertical alignment to center without grabbing.
   */
  public static <C extends Control> C hfil(C control) {
    GridData gd = gridData(control);
    gd.horizontalAlignment = GridData.FILL;
    gd.grabExcessHorizontalSpace = false;
    return control;
  }
  
  public static <V extends Viewer> V hfill(V viewer) {
    hfill(viewer.getControl());
    return viewer;
  }
  
  public static <C extends Control> C vfill(C control) {
    return fill(false, true, control);
  }
  
  public static <V extends Viewer> V vfill(V viewer) {
    vfill(viewer.getControl());
    return viewer;
  }
  
  /**
   * widthHint sets the preferred width of the cell; vstrut does the same with heightHint.
   */
  public static <C extends Control> C hstrut(int width, C control) {
    gridData(control).widthHint = width;
    return control;
  }
  
  public static <V extends Viewer> V hstrut(int width, V viewer) {
    hstrut(width, viewer.getControl());
    return viewer;
  }
  
  public static <C extends Control> C vstrut(int height, C control) {
    gridData(control).heightHint = height;
    return control;
  }
  
  public static <V extends Viewer> V vstrut(int height, V viewer) {
    vstrut(height, viewer.getControl());
    return viewer;
  }
  
  /**
   * Neither alignment is FILL, so halign and valign both clear the matching grab flag.
   */
  public static <C extends Control> C flushLeft(C control) {
    return valign(SWT.CENTER, halign(GridData.BEGINNING, control));
  }
  
  public static <C extends Control> C flushRight(C control) {
    return valign(SWT.CENTER, halign(SWT.END, control));
  }

  /**
   * Grab is turned on only for FILL, so any other alignment also stops the cell from taking extra
   * space.
   */
  public static <C extends Control> C halign(int align, C control) {
    GridData gd = gridData(control);
    gd.horizontalAlignment = align;
    gd.grabExcessHorizontalSpace = align == GridData.FILL;
    return control;
  }

  public static <C extends Control> C valign(int align, C control) {
    GridData gd = gridData(control);
    gd.verticalAlignment = align;
    gd.grabExcessVerticalSpace = align == GridData.FILL;
    return control;
  }
  
  public static <C extends Control> C leftIndent(int indent, C control) {
    return indent(indent, -1, control);
  }
  
  public static <C extends Control> C topIndent(int indent, C control) {
    return indent(-1, indent, control);
  }

  /**
   * -1 leaves that indent at its current value; leftIndent and topIndent pass -1 for the other
   * axis.
   */
  public static <C extends Control> C indent(int leftIndent, int topIndent, C control) {
    GridData data = gridData(control);
    if (leftIndent != -1) {
      data.horizontalIndent = leftIndent;
    }
    if (topIndent != -1) {
      data.verticalIndent = topIndent;
    }
    return control;
  }

  /**
   * Unlike margins(), the layout is cast directly, so the composite must already use a GridLayout.
   * -1 leaves that spacing unchanged.
   */
  public static <C extends Composite> C spacing(C composite, int horz, int vert) {
    GridLayout layout = (GridLayout) composite.getLayout();
    if (horz != -1) {
      layout.horizontalSpacing = horz;
    }
    if (vert != -1) {
      layout.verticalSpacing = vert;
    }
    return composite;
  }

  public void spacing(int horz, int vert) {
    spacing(implicitParent, horz, vert);
  }

  /**
   * The setter takes the data before the control and the getter takes the control before the type,
   * which is how the two overloads are told apart. The getter returns null when the key is missing
   * or holds a value of another type.
   */
  public static <C extends Control> C tag(String key, Object data, C control) {
    control.setData(key, data);
    return control;
  }

  public static <T> T tag(String key, Control control, Class<? extends T> type) {
    Object result = control.getData(key);
    return type.isInstance(result) ? type.cast(result) : null;
  }

  public static Button bind(final Button b, final Block<? super Button> callback) {
    b.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        callback.apply((Button)e.getSource());
      }
    });
    return b;
  }

  public static Link bind(final Link l, final Block<? super Link> callback) {
    l.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        callback.apply((Link)e.getSource());
      }
    });
    return l;
  }

  /**
   * The callback receives the button's checked state as it is after the click.
   */
  public static Button bindSelection(final Button b, final Block<? super Boolean> callback) {
    b.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        callback.apply(((Button)e.getSource()).getSelection());
      }
    });
    return b;
  }

  public static Text bindSelection(final Text t, final Block<? super String> callback) {
    return bindSelection(t, true, callback);
  }

  /**
   * Enter in the field (default selection) and, when enabled, loss of focus both deliver the
   * current text, so a single edit can reach the callback twice, once on Enter and again on
   * tabbing away.
   */
  public static Text bindSelection(final Text t, boolean triggerOnFocusOut, final Block<? super String> callback) {
    t.addSelectionListener(new SelectionAdapter() {
      public void widgetDefaultSelected(SelectionEvent e) {
        callback.apply(((Text)e.getSource()).getText());
      }
    });
    if (triggerOnFocusOut) {
      t.addFocusListener(new FocusAdapter() {
        @Override
        public void focusLost(FocusEvent e) {
          callback.apply(((Text)e.getSource()).getText());
        }
      });
    }
    return t;
  }

  /**
   * The href is cast unchecked to T; refs returned by hyperlink() store exactly the T passed in,
   * so the cast holds for them.
   */
  public static <T> HyperlinkRef<T> bind(final HyperlinkRef<T> h, final Block<? super T> callback) {
    h.get().addHyperlinkListener (new HyperlinkAdapter () {
      @SuppressWarnings("unchecked")
      public void linkActivated(HyperlinkEvent e) {
        callback.apply((T) e.getHref());
      }
    });
    return h;
  }
  
  /**
   * The callback gets the first selected element, or null for an empty selection; the provider
   * must report an IStructuredSelection or the cast fails. For viewers the listener is also stored
   * on the control, so the select-all buttons can call it directly.
   */
  public static <T, S extends ISelectionProvider> S bindSingleSelection(final S selectionProvider, final Block<? super T> callback) {
    ISelectionChangedListener listener = new ISelectionChangedListener() {
      @SuppressWarnings("unchecked")
      @Override
      public void selectionChanged(SelectionChangedEvent event) {
        IStructuredSelection sel = (IStructuredSelection) event.getSelection();
        T element = sel.isEmpty() ? null : (T) sel.getFirstElement();
        callback.apply(element);
      }
    };
    selectionProvider.addSelectionChangedListener(listener);
    if (selectionProvider instanceof Viewer) {
      final Viewer viewer = (Viewer) selectionProvider;
      getSelectionChangedListeners(viewer).add(listener);
      // Only editable combos get this: losing focus calls the callback with null.
      if (viewer.getControl() instanceof Combo && (viewer.getControl().getStyle() & SWT.READ_ONLY) == 0) {
        viewer.getControl().addFocusListener(
            new FocusAdapter() {
              @Override
              public void focusLost(FocusEvent e) {
                callback.apply(null);
              }
            });
      }
    }
    return selectionProvider;
  }

  /**
   * The callback gets an immutable copy of the selected elements, or an empty list, so it may keep
   * the list after the event.
   */
  public static <T, S extends ISelectionProvider> S bindMultiSelection(final S selectionProvider, final Block<? super List<? extends T>> callback) {
    ISelectionChangedListener listener = new ISelectionChangedListener() {
      @SuppressWarnings("unchecked")
      @Override
      public void selectionChanged(SelectionChangedEvent event) {
        IStructuredSelection sel = (IStructuredSelection)event.getSelection();
        List<T> list;
        if (sel.isEmpty()) {
          list = Collections.emptyList();
        } else {
          list = (List<T>) ImmutableList.copyOf(sel.iterator());
        }
        callback.apply(list);
      }
    };
    selectionProvider.addSelectionChangedListener(listener);
    if (selectionProvider instanceof Viewer) {
      final Viewer viewer = (Viewer)selectionProvider;
      getSelectionChangedListeners(viewer).add(listener);
    }
    return selectionProvider;
  }

  /**
   * A single ReusableDuple per listener is refilled and passed on every event, so the callback
   * must read its values during the call and not keep the duple.
   */
  public static <T, C extends ICheckable> C bindCheckState(C checkable, final Block<MethodBinding.Duple<T, Boolean>> callback) {
    ICheckStateListener listener = new ICheckStateListener() {
      private final ReusableDuple<T, Boolean> duple = new ReusableDuple<T, Boolean>();
      
      @SuppressWarnings("unchecked")
      @Override
      public void checkStateChanged(CheckStateChangedEvent event) {
        T element = (T) event.getElement();
        duple.setFirst(element);
        duple.setSecond(event.getChecked());
        callback.apply(duple);
      }
    };
    checkable.addCheckStateListener(listener);
    if (checkable instanceof StructuredViewer) {
      getCheckStateListeners((StructuredViewer) checkable).add(listener);
    }
    return checkable;
  }
  
  /**
   * A modify listener fires on every text change, including setText calls made by code, each time
   * with the full current text.
   */
  public static Text bind(Text text, final Block<? super String> callback) {
    text.addModifyListener(new ModifyListener() {
      @Override
      public void modifyText(ModifyEvent e) {
        callback.apply(((Text)e.getSource()).getText());
      }
    });
    return text;
  }

  /**
   * e.text is only the text being inserted by this edit, not the resulting field content. A false
   * answer cancels the edit by clearing doit.
   */
  public static Text verify(Text text, final Predicate<? super String> validator) {
    text.addVerifyListener(new VerifyListener() {
      @Override
      public void verifyText(VerifyEvent e) {
        if (!validator.apply(e.text)) {
          e.doit = false;
        }
      }
    });
    return text;
  }
  
  /**
   * Reacts only to the "imagePath" property, and its new value is cast to IPath.
   */
  public static ImageWell bind(ImageWell imageWell, final Block<? super IPath> callback) {
    imageWell.addPropertyChangeListener("imagePath", new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent event) {
        callback.apply((IPath)event.getNewValue());
      }
    });
    return imageWell;
  }
  
  public static <T, U> Block<MethodBinding.Duple<T, U>> callback(Object target, String methodName, Class<? super T> firstType, Class<? super U> secondType) {
    return MethodBinding.bind(target, methodName, firstType, secondType);
  }
  
  public static <T> Block<T> callback(Object target, String methodName, Class<? super T> firstType, Object constant) {
    return MethodBinding.bind(target, methodName, firstType, constant);
  }
  
  public static <T> Block<T> callback(Object target, String methodName, Object constant, Class<? super T> secondType) {
    return MethodBinding.bind(target, methodName, constant, secondType);
  }

  public static <T> Block<T> callback(Object target, String methodName, Class<? super T> inputType) {
    return MethodBinding.bind(target, methodName, inputType);
  }

  /**
   * Passes a null input type to the three-argument overload.
   */
  public static <T> Block<T> callback(Object target, String methodName) {
    return callback(target, methodName, null);
  }
  
  /**
   * The method is looked up on the target's runtime class with one parameter of inputType, not on
   * a declared type.
   */
  public static <T> Predicate<T> predicate(Object target, String methodName, Class<? super T> inputType) {
    return Predicates2.forMethod(target.getClass(), methodName,
      new Class[] { inputType },
      inputType,
      target,
      new Object[] { Predicates2.VARIABLE });
  }

  /**
   * The new composite becomes the current parent and fills both directions; close it with done().
   */
  public Composite composite(int columns) {
    return fill(composite(implicitParent, columns));
  }

  /**
   * Also used by createSection with the Section as parent, so the section's client becomes the
   * current parent.
   */
  private Composite composite(Composite parent, int columns) {
    implicitParent = new Composite(parent, SWT.NONE);
    adapt(implicitParent);
    implicitParent.setLayout(new GridLayout(columns, false));
    return implicitParent;
  }

  /**
   * After this the composite's children need FormCell and FormData; the static grid helpers would
   * fail on them, and margins() on the composite would swap the FormLayout back for a GridLayout.
   */
  public Composite formLayout(Composite composite) {
    composite.setLayout(new FormLayout());
    return composite;
  }

  public Composite formLayout() {
    return formLayout(implicitParent);
  }
  
  public static FormCell formCell(Control control) {
    return new FormCell(control);
  }

  /**
   * First collects the buttons of any group opened on this container, then moves up one level and
   * on past any Sections. Example: after section() the current parent is the client composite
   * inside a Section inside P; done() steps to the Section, skips it and stops at P.
   */
  public void done() {
    ButtonGroup.finish(implicitParent);
    implicitParent = implicitParent.getParent();
    while (implicitParent instanceof Section) {
      implicitParent = implicitParent.getParent();
    }
  }

  /**
   * An empty label that fills one grid cell; it is not adapted to the toolkit.
   */
  public Control blank() {
    return new Label(this.implicitParent, SWT.NONE);
  }

  private Control createSeparator(int style) {
    return this.implicitToolkit != null ? this.implicitToolkit.createSeparator(this.implicitParent, style) : new Label(this.implicitParent, SWT.SEPARATOR | style);
  }

  public Control hsep() {
    return hfill(createSeparator(SWT.HORIZONTAL));
  }

  public Control vsep() {
    return vfill(createSeparator(SWT.VERTICAL));
  }

  private Label createLabel(String text) {
    Label result;
    if (this.implicitToolkit != null) {
      result = this.implicitToolkit.createLabel(this.implicitParent, text);
    } else {
      result = new Label(this.implicitParent, SWT.NONE);
      result.setText(text);
    }
    return result;
  }

  /**
   * Labels are right-aligned and vertically centered in their cell.
   */
  public Label label(String text) {
    return flushRight(createLabel(text));
  }
  
  public static <C extends Control> C tooltip(C control, String tooltip) {
    control.setToolTipText(tooltip);
    return control;
  }
  
  public static <V extends Viewer> V tooltip(V viewer, String tooltip) {
    tooltip(viewer.getControl(), tooltip);
    return viewer;
  }

  /**
   * A null image or null text is left unset.
   */
  public CLabel label(Image image, String text) {
    CLabel result = new CLabel(implicitParent, SWT.LEFT);
    adapt(result, false, false);
    if (image != null) {
      result.setImage(image);
    }
    if (text != null) {
      result.setText(text);
    }
    return result;
  }

  private Text createText(int style) {
    Text result;
    if (this.implicitToolkit != null) {
      result = this.implicitToolkit.createText(this.implicitParent, "", style);
    } else {
      result = new Text(this.implicitParent, style);
    }
    return result;
  }

  public Text text() {
    return hfill(createText(SWT.BORDER));
  }

  public Text textArea(boolean readOnly) {
    return textArea(-1, readOnly);
  }
  
  /**
   * Height is the line height times the row count, with -1 meaning 4 rows. Example: a 15-pixel
   * line height and 4 rows gives a heightHint of 60.
   */
  public Text textArea(int rows, boolean readOnly) {
    int style = SWT.MULTI | SWT.WRAP | SWT.BORDER;
    if (readOnly) {
      style |= SWT.READ_ONLY;
    }
    Text result = hfill(createText(style));
    if (rows == -1) {
      rows = 4;
    }
    gridData(result).heightHint = (result.getLineHeight() * rows);
    return result;
  }

  public ImageWell imageWell() {
    return imageWell(-1, -1);
  }
  
  /**
   * -1 leaves that size hint unset, and the label is sized directly only when both sizes are
   * given. This overload keeps the aspect ratio with no target size, while the scaleTo overload
   * turns aspect preservation off.
   */
  public ImageWell imageWell(int width, int height) {
    return imageWell(width, height, true, null);
  }

  public ImageWell imageWell(int width, int height, Point scaleTo) {
    return imageWell(width, height, false, scaleTo);
  }
  
  public ImageWell imageWell(int width, int height, boolean preserveAspectRatio, Point scaleTo) {
    CLabel result = new CLabel(implicitParent, SWT.CENTER | SWT.SHADOW_IN | SWT.SHADOW_OUT | SWT.BORDER);
    adapt(result);
    GridData gd = gridData(result);
    if (width != -1) {
      gd.widthHint = width;
    }
    if (height != -1) {
      gd.heightHint = height;
    }
    if (width != -1 && height != -1) {
      result.setSize(width, height);
    }
    return new ImageWell(result, preserveAspectRatio, scaleTo);
  }
  
  private Button createButton(String label, int style) {
    Button result;
    if (this.implicitToolkit != null) {
      result = this.implicitToolkit.createButton(this.implicitParent, label, style);
    } else {
      result = new Button(this.implicitParent, style);
      result.setText(label);
    }
    return result;
  }

  public Button button(String label) {
    return createButton(label, SWT.PUSH);
  }
  
  /**
   * Only the selector's button is adapted to the toolkit.
   */
  public ColorSelector colorSelector() {
    ColorSelector result = new ColorSelector(implicitParent);
    adapt(result.getButton(), true, true);
    return result;
  }
  
  /**
   * Link is always created with the SWT constructor and only then adapted when a toolkit is
   * present.
   */
  private Link createLink(String label, int style) {
    Link result = new Link(this.implicitParent, style);
    if (this.implicitToolkit != null) {
      this.implicitToolkit.adapt(result, false, false);
    }
    result.setText(label);
    return result;
  }

  public Link link(String label) {
    return createLink(label, SWT.NONE);
  }

  /**
   * Opens a new composite as the current parent with a non-wrapping RowLayout spaced 5 pixels with
   * no margins. SWT.HORIZONTAL gives a right-aligned row; any other style gives a top-aligned
   * column where fill makes all buttons the same width. Buttons created next join the returned
   * group when done() is called.
   */
  public ISelectionProvider buttonGroup(int style) {
    implicitParent = new Composite(implicitParent, SWT.NONE);
    adapt(implicitParent);

    int rowStyle;
    if ((style & SWT.HORIZONTAL) != 0) {
      rowStyle = SWT.HORIZONTAL;
    } else {
      rowStyle = SWT.VERTICAL;
    }
    RowLayout layout = new RowLayout(rowStyle);
    layout.wrap = false;
    layout.spacing = 5;
    layout.marginBottom = 0;
    layout.marginRight = 0;
    layout.marginTop = 0;
    layout.marginLeft = 0;

    if ((style & SWT.HORIZONTAL) != 0) {
      flushRight(implicitParent);
    } else {
      layout.fill = true;
      valign(SWT.TOP, implicitParent);
    }
    implicitParent.setLayout(layout);

    return ButtonGroup.on(implicitParent);
  }

  public Button checkbox(String label) {
    return checkbox(label, false);
  }

  public Button checkbox(String label, boolean initialSelection) {
    Button result = createButton(label, SWT.CHECK);
    result.setSelection(initialSelection);
    return result;
  }

  /**
   * Every hyperlink() call until hyperlinksDone() joins this group.
   */
  public void hyperlinks() {
    this.hyperlinks = new HyperlinkGroup(this.implicitParent.getDisplay());
  }

  public <T> HyperlinkRef<T> hyperlink(String text, T href) {
    return this.hyperlink(text, href, null);
  }

  private Hyperlink createHyperlink(String text, int style) {
    Hyperlink result;
    if (this.implicitToolkit != null) {
      result = this.implicitToolkit.createHyperlink(this.implicitParent, text, SWT.NONE);
    } else {
      result = new Hyperlink(this.implicitParent, style);
      result.setText(text);
    }
    return result;
  }

  /**
   * The ref copies the current group when it is created, so hyperlinksDone() does not change what
   * an existing ref's group() returns.
   */
  public <T> HyperlinkRef<T> hyperlink(final String text, final T href, String tooltip) {
    final Hyperlink result = createHyperlink(text, SWT.NONE);
    result.setHref(href);
    result.setToolTipText(tooltip);
    this.hyperlinks.add(result);

    return new HyperlinkRef<T>() {
      final HyperlinkGroup group;
      
      {
        group = hyperlinks;
      }
      
      public Hyperlink get() { return result; }
      public T href() { return href; }
      public HyperlinkGroup group() { return group; } 
    };
  }

  public void hyperlinksDone() {
    this.hyperlinks = null;
  }

  /**
   * Starts at the current parent itself and walks up, returning the nearest Section or null at the
   * top.
   */
  private Section findSection() {
    Section result = null;
    Composite comp = implicitParent;
    while (result == null && comp != null) {
      result = Reflector.tryCast(comp, Section.class);
      comp = comp.getParent();
    }
    return result;
  }
  
  public Section section(String title, int style) {
    return section(title, 2, false, style);
  }
  
  public Section section(String title, int columns, int style) {
    return section(title, columns, false, style);
  }

  /**
   * Style 0 adds no implicit title bar or expansion, but the title text is still set.
   */
  public Section noTitleSection(String title, int columns, boolean fillVertical) {
    return createSection(title, columns, fillVertical, 0);
  }
  
  /**
   * A title bar and expanded state are added only when the section is not nested inside another
   * Section, and the caller's style is OR'd on top. The section's client composite becomes the
   * current parent, so close it with done().
   */
  public Section section(String title, int columns, boolean fillVertical, int style) {
    int implicitStyle = 0;
    if (findSection() == null) {
      implicitStyle |= Section.TITLE_BAR | Section.EXPANDED;
    }
    return createSection(title, columns, fillVertical, implicitStyle | style);
  }
  
  private Section createSection(int style) {
    Section result;
    if (this.implicitToolkit != null) {
      result = this.implicitToolkit.createSection(this.implicitParent, style);
    } else {
      result = new Section(this.implicitParent, style);
    }
    return result;
  }

  /**
   * The section fills horizontally and grabs vertical space only on request; its client composite,
   * with the given number of columns, becomes the current parent.
   */
  private Section createSection(String title, int columns, boolean fillVertical, int style) {
    Section result = createSection(style);
    fill(true, fillVertical, result); 
    result.setText(title);
    result.setClient(composite(result, columns));
    return result;
  }

  private static int comboStyle(boolean readOnly) {
    return readOnly ? SWT.DROP_DOWN | SWT.READ_ONLY : SWT.DROP_DOWN;
  }

  /**
   * Takes a snapshot, so later changes to the source do not reach the combo's input, and the list
   * handed to the viewer cannot be modified.
   */
  private static <E> List<E> immutableCopyOf(Iterable<E> i) {
    List<E> result;
    if (!(i instanceof Collection<?>)) {
      result = new ArrayList<E>();
      for (E next: i) {
        result.add(next);
      }
    } else {
      result = new ArrayList<E>((Collection<? extends E>) i);
    }
    return Collections.unmodifiableList(result);
  }
  
  /**
   * Only ILabelProviders are wrapped; other label providers are returned unchanged even when a
   * decorator is set.
   */
  private IBaseLabelProvider decorate(IBaseLabelProvider labels) {
    IBaseLabelProvider result = labels; 
    if (labels instanceof ILabelProvider && implicitLabelDecorator != null) {
      result = new DecoratingLabelProvider((ILabelProvider)result, implicitLabelDecorator);
    }
    return result;
  }

  /**
   * getEnumConstants lists the constants in declaration order, and that order becomes the combo's
   * item order.
   */
  public <E extends Enum<E>> ComboViewer combo(Class<E> enumType) {
    return combo(Arrays.asList(enumType.getEnumConstants()));
  }

  public <E extends Enum<E>> ComboViewer combo(Class<E> enumType, IBaseLabelProvider labels) {
    return combo(Arrays.asList(enumType.getEnumConstants()), labels);
  }

  /**
   * Items show the enum constant's name, and a null element shows as an empty string.
   */
  public <E extends Enum<E>> ComboViewer combo(Iterable<E> domain) {
    return combo(immutableCopyOf(domain), true, new ArrayContentProvider(), new LabelProvider() { 
      public String getText(Object element) {
        E value = (E) element;
        return value == null ? "" : value.name(); //$NON-NLS-1$
      }
    });
  }

  public <E extends Enum<E>> ComboViewer combo(Iterable<E> domain, IBaseLabelProvider labels) {
    return combo(immutableCopyOf(domain), true, new ArrayContentProvider(), labels);
  }

  public ComboViewer combo(Collection<?> domain, boolean readOnly, IBaseLabelProvider labels) {
    return combo(domain, readOnly, new ArrayContentProvider(), labels);
  }

  /**
   * The combo is editable unless readOnly is set. The input is set last, after the content and
   * label providers are in place.
   */
  public ComboViewer combo(Collection<?> domain, boolean readOnly, IStructuredContentProvider contents, IBaseLabelProvider labels) {
    ComboViewer result = new ComboViewer(this.implicitParent, comboStyle(readOnly));
    adapt(result.getControl(), true, true);
    hfill(result.getControl());
    result.setContentProvider(contents);
    result.setLabelProvider(decorate(labels));
    result.setInput(domain);
    return result;
  }
  
  public CheckboxTableViewer checkTable(Object input, int columns, int buttonsPosition, IStructuredContentProvider contents, IBaseLabelProvider labels) {
    return checkTable(TableConfiguration.create().input(input).columns(columns).buttons(buttonsPosition).contents(contents).labels(labels));
  }
  
  public CheckboxTableViewer checkTable(TableConfiguration config) {
    return table(CheckboxTableViewer.class, config);
  }
  
  public TableViewer table(Object input, int columns, int buttonsPosition, IStructuredContentProvider contents, IBaseLabelProvider labels) {
    return table(TableConfiguration.create().input(input).columns(columns).buttons(buttonsPosition).contents(contents).labels(labels));
  }

  public TableViewer table(TableConfiguration config) {
    return table(TableViewer.class, config);
  }
  
  /**
   * The container opened by composite(1) becomes the current parent and gets a zero-margin grid.
   * Select-all buttons are created before the table for TOP and LEFT and after it for BOTTOM and
   * RIGHT, so grid order puts them on that side. The closing done() returns to the caller's
   * container.
   */
  private <T extends TableViewer> T table(Class<T> type, TableConfiguration config) {
    final Composite container = composite(1);
    int gridCols = 1;
    // Only LEFT or RIGHT needs a second column so the buttons sit beside the table; every other
    // value, including SWT.NONE, keeps one column.
    switch (config.buttonsPosition) {
      case SWT.LEFT:
      case SWT.RIGHT:
        gridCols = 2;
    }
    container.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

    GridLayout containerLayout = new GridLayout(gridCols, false);
    containerLayout.marginWidth = 0;
    containerLayout.marginHeight = 0;
    container.setLayout(containerLayout);
    
    // For TOP or LEFT the buttons are created before the viewer exists, so their callback reads
    // the viewer through this holder at click time.
    final TableViewer[] viewer = new TableViewer[1];
    
    switch (config.buttonsPosition) {
      case SWT.TOP:
      case SWT.LEFT:
        createSelectAllButtons(viewer, config.buttonsPosition);
    }

    // Column mode is used when the labels adapt to a column data provider or the contents adapt to
    // an editing support provider, that is when either adapt call yields non-null.
    ITableColumnDataProvider columnData = Adaptables.adapt(config.labels, ITableColumnDataProvider.class);
    ITableEditingSupportProvider editProvider = Adaptables.adapt(config.contents, ITableEditingSupportProvider.class);
    
    boolean needsColumns = columnData != null || editProvider != null;
    
    Composite tableParent = container;
    TableColumnLayout tableLayout = null;
    if (needsColumns) {
      // TableColumnLayout has to own a composite that holds just the table, hence the extra
      // wrapper inside the container.
      tableParent = new Composite(container, SWT.NONE);
      fill(tableParent);
      tableLayout = new TableColumnLayout();
      tableParent.setLayout(tableLayout);
    }
    
    // TableConfiguration.style already strips BORDER and CHECK; BORDER is always added here and
    // CHECK only for the checkbox viewer.
    int tableStyle = config.style | SWT.BORDER;
    if (type == CheckboxTableViewer.class) {
      tableStyle |= SWT.CHECK;
    }
    final Table table = fill(new Table(tableParent, tableStyle));
    
    final T result = createTableViewer(type, table);
    viewer[0] = result;
    result.setContentProvider(config.contents);

    if (needsColumns) {
      // Shared by every column provider of this table: each constructor adds one and each dispose
      // removes one. Example: 3 columns bring it to 3, and the third dispose brings it to 0 and
      // disposes the shared labels once.
      int[] refCount = new int[1];
      ColumnViewerToolTipSupport.enableFor(result);
    
      tableParent.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
      table.setHeaderVisible(columnData != null);
      // Stays null when there is no column data provider, so no column properties are set.
      String[] columnProperties = columnData == null ? null : new String[config.columns];
      ColumnLayoutData[] columnLayoutData = config.columnLayoutData;
      for (int i = 0; i < config.columns; i++) {
        TableViewerColumn column = new TableViewerColumn(result, SWT.LEFT);
        if (columnData != null) {
          columnProperties[i] = columnData.getPropertyName(i);
          column.getColumn().setText(columnData.getHeaderLabel(i));
        }
        // By default the first column weighs 70 and the others 50, each at least 30 pixels wide
        // and resizable. Example: 3 columns split 70:50:50, giving the first about 41%. Explicit
        // layout data must have at least config.columns entries.
        tableLayout.setColumnData(column.getColumn(), columnLayoutData != null ? columnLayoutData[i] : new ColumnWeightData(i == 0 ? 70 : 50, 30, true));
        column.setLabelProvider(new DemuxedLabelProvider(config.labels, i, refCount));
        EditingSupport editSupport = editProvider == null ? null : editProvider.createEditingSupport(result, i);
        if (editSupport != null) {
          column.setEditingSupport(editSupport);
        }
      }
      result.setColumnProperties(columnProperties);
    } else {
      // Without columns the whole label provider goes to the viewer, decorated when possible.
      result.setLabelProvider(decorate(config.labels));
    }

    // The input is set after the content and label providers and columns, so the first refresh
    // uses them.
    result.setInput(config.input);

    switch (config.buttonsPosition) {
      case SWT.BOTTOM:
      case SWT.RIGHT:
        createSelectAllButtons(viewer, config.buttonsPosition);
    }
    
    // Closes the container opened at the start; the button group's own done() has already returned
    // the current parent to this container.
    done();
    
    return result;
  }

  /**
   * Only CheckboxTableViewer and TableViewer are supported; any other type throws
   * IllegalArgumentException.
   */
  @SuppressWarnings("unchecked")
  private <T> T createTableViewer(Class<T> type, final Table table) {
    T result;
    if (type == CheckboxTableViewer.class) {
      result = (T) new CheckboxTableViewer(table);
    } else if (type == TableViewer.class) {
      result = (T) new TableViewer(table);
    } else {
      throw new IllegalArgumentException("Unsupported table viewer type: " + type.getName());
    }
    return result;
  }

  /**
   * Opens a button group, binds its clicks, adds the two buttons and closes the group with done(),
   * which binds the buttons and returns to the table container. The listener can be bound before
   * the buttons exist because it sits on the group, not on the buttons.
   */
  private void createSelectAllButtons(final TableViewer[] viewer, int buttonsPosition) {
    int orientation;
    switch (buttonsPosition) {
      case SWT.TOP:
      case SWT.BOTTOM:
        orientation = SWT.HORIZONTAL;
        break;
      default:
        orientation = SWT.VERTICAL;
    }
    bindSingleSelection(buttonGroup(orientation), new Block<Button>() {
      @Override
      public void apply(final Button input) {
        TableViewer v = viewer[0];
        // Each of the two buttons carries true or false under "selAll", so the clicked button
        // decides whether to select or clear.
        boolean selAll = tag("selAll", input, Boolean.class);
        // Every element from the content provider whose check state differs is changed, and a
        // CheckStateChangedEvent is sent to the listeners stored by bindCheckState; elements
        // already in the target state produce no event.
        if (viewer[0] instanceof CheckboxTableViewer) {
          CheckboxTableViewer cv = (CheckboxTableViewer) v;
          Object[] all = ((IStructuredContentProvider)v.getContentProvider()).getElements(v.getInput());
          for (Object next: all) {
            if (cv.getChecked(next) != selAll) {
              cv.setChecked(next, selAll);
              CheckStateChangedEvent event = new CheckStateChangedEvent(cv, next, selAll);
              for (ICheckStateListener l: getCheckStateListeners(cv)) {
                l.checkStateChanged(event);
              }
            }
          }
        } else {
          StructuredSelection selection;
          if (selAll) {
            Object[] all = ((IStructuredContentProvider)v.getContentProvider()).getElements(v.getInput());
            selection = new StructuredSelection(all); 
          } else {
            selection = StructuredSelection.EMPTY;
          }
          // The table's own selection does not notify the viewer's listeners, so the listeners
          // registered through the bind methods are then called directly with the same selection.
          if (selAll) {
            v.getTable().selectAll();
          } else {
            v.getTable().deselectAll();
          }
          SelectionChangedEvent event = new SelectionChangedEvent(v, selection);
          for (ISelectionChangedListener l: getSelectionChangedListeners(v)) {
            l.selectionChanged(event);
          }
        }
      }
    });
    // The tag values are boxed Booleans, which the callback reads back with tag(...,
    // Boolean.class).
    tag("selAll", true, button(Messages.FormFactory_selAll));
    tag("selAll", false, button(Messages.FormFactory_deselAll));
    done();
  }

  // Bound listeners are also kept on the control so that programmatic changes can notify them.
  @SuppressWarnings("unchecked")
  private static List<ICheckStateListener> getCheckStateListeners(StructuredViewer viewer) {
    // The list is created on first use and stored on the control, so each later call returns the
    // same list.
    List<ICheckStateListener> result = tag("__checkStateListeners", viewer.getControl(), List.class);
    if (result == null) {
      result = Lists.newArrayListWithExpectedSize(1);
      tag("__checkStateListeners", result, viewer.getControl());
    }
    return result;
  }

  @SuppressWarnings("unchecked")
  private static List<ISelectionChangedListener> getSelectionChangedListeners(Viewer viewer) {
    List<ISelectionChangedListener> result = tag("__selectionChangedListeners", viewer.getControl(), List.class);
    if (result == null) {
      result = Lists.newArrayListWithExpectedSize(1);
      tag("__selectionChangedListeners", result, viewer.getControl());
    }
    return result;
  }

  /**
   * Makes the duple's setters reachable here so one instance can be refilled for each event.
   */
  private static class ReusableDuple<T, U> extends MethodBinding.Duple<T, U> {
    ReusableDuple() {}
    protected void setFirst(T first) {
      super.setFirst(first);
    }
    protected void setSecond(U second) {
      super.setSecond(second);
    }
  }

  /**
   * One instance per table column. A table label provider is reduced to this column through
   * IndexedLabelProviderWrapper; any other provider is used as a plain LabelProvider, giving every
   * column the same text. It is an inner class because decoration uses the factory's label
   * decorator.
   */
  class DemuxedLabelProvider extends ColumnLabelProvider implements IColorProvider {
    private final IBaseLabelProvider labels;
    private final int[] refCount;
    private final ILabelProvider delegate;
    private final IColorProvider colorDelegate;
    private ProblemDecorator problemDecorator; 
    
    DemuxedLabelProvider(IBaseLabelProvider labels, int index, int[] refCount) {
      this.labels = labels;
      this.refCount = refCount;
      refCount[0]++;
      if (labels instanceof ITableLabelProvider) {
        IndexedLabelProviderWrapper tableDelegate = new IndexedLabelProviderWrapper(
            Reflector.tryCast(labels, ITableLabelProvider.class),
            Reflector.tryCast(labels, ITableColorProvider.class),
            Reflector.tryCast(labels, ITableToolTipProvider.class),
            Reflector.tryCast(labels, IToolTipProvider.class),
            index
            );
        delegate = maybeDecorate(tableDelegate, index);
        colorDelegate = tableDelegate;
      } else {
        // When tryCast yields null the delegate is null, and text and image are then null for this
        // column.
        delegate = maybeDecorate(Reflector.tryCast(labels, LabelProvider.class), index);
        colorDelegate = Reflector.tryCast(labels, IColorProvider.class);
      }
    }

    /**
     * Only column 0 is decorated. If the decorator turns out to be a ProblemDecorator it is kept
     * for tooltips.
     */
    private ILabelProvider maybeDecorate(ILabelProvider labels, int column) {
      ILabelProvider result = labels;
      if (column == 0) {
        ILabelProvider decorated = (ILabelProvider) decorate(labels);
        if (decorated instanceof DecoratingLabelProvider) {
          ILabelDecorator decorator = ((DecoratingLabelProvider)decorated).getLabelDecorator();
          problemDecorator = Reflector.tryCast(decorator, ProblemDecorator.class);
        }
        result = decorated;
      }
      return result;
    }
    
    @Override
    public String getText(Object element) {
      return delegate != null ? delegate.getText(element) : null;
    }

    @Override
    public Image getImage(Object element) {
      return delegate != null ? delegate.getImage(element) : null;
    }

    @Override
    public Color getForeground(Object element) {
      return colorDelegate == null ? null : colorDelegate.getForeground(element);
    }

    @Override
    public Color getBackground(Object element) {
      return colorDelegate == null ? null : colorDelegate.getBackground(element);
    }

    /**
     * When the delegate is an IToolTipProvider its answer replaces the problem decorator's
     * tooltip, even if that answer is null.
     */
    @Override
    public String getToolTipText(Object element) {
      String result = null;
      if (problemDecorator != null) {
        result = problemDecorator.getTooltipText(element);
      }
      if (delegate instanceof IToolTipProvider) {
        result = ((IToolTipProvider)delegate).getToolTipText(element);
      }
      return result;
    }
    
    /**
     * Listeners are added to the delegate as well, so label changes it reports reach the viewer.
     */
    @Override
    public void addListener(ILabelProviderListener listener) {
      super.addListener(listener);
      if (delegate != null) {
        delegate.addListener(listener);
      }
    }

    @Override
    public void removeListener(ILabelProviderListener listener) {
      super.removeListener(listener);
      if (delegate != null) {
        delegate.removeListener(listener);
      }
    }
    
    /**
     * Only the column provider disposed last disposes the shared labels, so the other columns can
     * keep using them until then.
     */
    @Override
    public void dispose() {
      refCount[0]--;
      if (refCount[0] == 0) {
        labels.dispose();
      }
      super.dispose();
    }
  }
  
  /**
   * Fixes a column index so column-indexed label, color and tooltip providers can be used as
   * single-column providers. tableLabels must be non-null; the other three may be null.
   */
  class IndexedLabelProviderWrapper extends LabelProvider implements IColorProvider, IToolTipProvider {

    private final ITableLabelProvider tableLabels;
    private final ITableColorProvider tableColors;
    private final int index;
    private final ITableToolTipProvider tableToolTips;
    private final IToolTipProvider toolTips;
    
    IndexedLabelProviderWrapper(ITableLabelProvider tableLabels, ITableColorProvider tableColors, ITableToolTipProvider tableToolTips, IToolTipProvider toolTips, int column) {
      this.tableLabels = tableLabels;
      this.tableColors = tableColors;
      this.tableToolTips = tableToolTips;
      this.toolTips = toolTips;
      index = column;
    }
    
    @Override
    public boolean isLabelProperty(Object element, String property) {
      return tableLabels.isLabelProperty(element, property);
    }
    
    @Override
    public Image getImage(Object element) {
      return tableLabels.getColumnImage(element, index);
    }
    
    @Override
    public String getText(Object element) {
      return tableLabels.getColumnText(element, index); 
    }
        
    @Override
    public Color getBackground(Object element) {
      return tableColors == null ? null : tableColors.getBackground(element, index);
    }
    
    @Override
    public Color getForeground(Object element) {
      return tableColors == null ? null : tableColors.getForeground(element, index);
    }
    
    /**
     * The column-specific tooltip wins, and the general tooltip is used only when it is null.
     */
    @Override
    public String getToolTipText(Object element) {
      String result = tableToolTips == null ? null : tableToolTips.getToolTipText(element, index);
      if (result == null && toolTips != null) {
        result = toolTips.getToolTipText(element);
      }
      return result;
    }
    
    /**
     * Also registered on the table label provider so its change events reach the viewer.
     */
    @Override
    public void addListener(ILabelProviderListener listener) {
      super.addListener(listener);
      tableLabels.addListener(listener);
    }

    @Override
    public void removeListener(ILabelProviderListener listener) {
      super.removeListener(listener);
      tableLabels.removeListener(listener);
    }
    
  }
  
  /**
   * Builder for table(). Defaults are one column, no style and SWT.NONE for buttons, which matches
   * no case in table(), so no select-all buttons are created.
   */
  public static final class TableConfiguration {
    int columns = 1;
    int style = SWT.NONE;
    int buttonsPosition = SWT.NONE;
    
    IStructuredContentProvider contents;
    IBaseLabelProvider labels;
    Object input;
    ColumnLayoutData[] columnLayoutData;
    
    public static TableConfiguration create() {
      return new TableConfiguration();
    }
    
    public TableConfiguration columns(int columns) {
      this.columns = columns;
      return this;
    }
    
    /**
     * BORDER and CHECK are removed because table() sets them itself from the viewer type. Example:
     * style(SWT.MULTI | SWT.CHECK) keeps only SWT.MULTI.
     */
    public TableConfiguration style(int style) {
      this.style = (style & ~(SWT.BORDER | SWT.CHECK));
      return this;
    }
    
    public TableConfiguration buttons(int buttonsPosition) {
      this.buttonsPosition = buttonsPosition;
      return this;
    }
    
    public TableConfiguration contents(IStructuredContentProvider contents) {
      this.contents = contents;
      return this;
    }
    
    public TableConfiguration labels(IBaseLabelProvider labels) {
      this.labels = labels;
      return this;
    }

    public TableConfiguration input(Object input) {
      this.input = input;
      return this;
    }
    
    /**
     * Optional; when set it needs one entry per column, in column order.
     */
    public TableConfiguration columnLayoutData(ColumnLayoutData... columnLayoutData) {
      this.columnLayoutData = columnLayoutData;
      return this;
    }
  }

  /**
   * Fluent editor for a control's FormData attachments, for use in composites set up with
   * formLayout().
   */
  public static final class FormCell {
    
    /**
     * Left and top offsets are positive and right and bottom negative, giving a 5-pixel inset on
     * every side. Example: fill() attaches left at 0% + 5 and right at 100% - 5.
     */
    private static final int DEFAULT_OFFSET = 5;
    
    private final Control control;
    
    private FormCell(Control control) {
      this.control = control;
    }

    /**
     * Layout data of any other type is replaced by a new FormData.
     */
    private FormData formData() {
      FormData result = Reflector.tryCast(control.getLayoutData(), FormData.class);
      if (result == null) {
        result = new FormData();
        control.setLayoutData(result);
      }
      return result;
    }

    public FormCell fill() {
      attachLeft();
      attachTop();
      attachBottom();
      attachRight();
      return this;
    }

    public FormCell attachLeft() {
      return attachLeft(0, DEFAULT_OFFSET);
    }

    public FormCell attachLeft(int percent) {
      return attachLeft(percent, DEFAULT_OFFSET);
    }

    public FormCell attachLeft(int percent, int offset) {
      formData().left = new FormAttachment(percent, offset);
      return this;
    }
    
    /**
     * Attaching to a control ties this edge to the adjacent side of the other control, here the
     * right edge of left, with the default positive offset.
     */
    public FormCell attachLeft(Control left) {
      return attachLeft(left, DEFAULT_OFFSET);
    }

    public FormCell attachLeft(Control left, int offset) {
      formData().left = new FormAttachment(left, offset);
      return this;
    }
    
    public FormCell attachTop() {
      return attachTop(0, DEFAULT_OFFSET);
    }

    public FormCell attachTop(int percent) {
      return attachTop(percent, DEFAULT_OFFSET);
    }

    public FormCell attachTop(int percent, int offset) {
      formData().top = new FormAttachment(percent, offset);
      return this;
    }
    
    public FormCell attachTop(Control above) {
      return attachTop(above, DEFAULT_OFFSET);
    }

    public FormCell attachTop(Control above, int offset) {
      formData().top = new FormAttachment(above, offset);
      return this;
    }

    public FormCell attachRight() {
      return attachRight(100, -DEFAULT_OFFSET);
    }

    public FormCell attachRight(int percent) {
      return attachRight(percent, -DEFAULT_OFFSET);
    }

    public FormCell attachRight(int percent, int offset) {
      formData().right = new FormAttachment(percent, offset);
      return this;
    }

    /**
     * The caller's offset is used as given; the one-argument overload passes -5 so a gap remains
     * to the other control.
     */
    public FormCell attachRight(Control right, int offset) {
      formData().right = new FormAttachment(right, offset);
      return this;
    }
    
    public FormCell attachRight(Control right) {
      return attachRight(right, -DEFAULT_OFFSET);
    }
    
    public FormCell attachBottom() {
      return attachBottom(100, -DEFAULT_OFFSET);
    }

    public FormCell attachBottom(int percent) {
      return attachBottom(percent, -DEFAULT_OFFSET);
    }

    public FormCell attachBottom(int percent, int offset) {
      formData().bottom = new FormAttachment(percent, offset);
      return this;
    }
    
    public FormCell attachBottom(Control below) {
      return attachBottom(below, -DEFAULT_OFFSET);
    }

    public FormCell attachBottom(Control below, int offset) {
      formData().bottom = new FormAttachment(below, offset);
      return this;
    }

  }

  /**
   * Ties the created widget to its typed href and to the group it joined at creation time.
   */
  public interface HyperlinkRef<T> {
    Hyperlink get();
    T href();
    HyperlinkGroup group();
  }
  
}
