/*
 * Provides the shared layout and selection handling for the detail pages shown beside a master
 * list in a managed form. createContents builds a titled section holding a two-column composite,
 * then hands that composite to the subclass's createInfoSection to add label/value rows, usually
 * through createNameValueLabel. Later, selectionChanged passes a single selected object to the
 * subclass's updateFields, but only if it is an instance of the class given to the constructor.
 */
package com.ibm.cic.author.ros.ui.parts;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.AbstractFormPart;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public abstract class BaseDetailsPage extends AbstractFormPart implements
        IDetailsPage {
    private String fTitle;

    private FormToolkit fToolkit;

    /**
     * Type a selected element must be an instance of before updateFields is called, so subclasses
     * can cast their input without checking.
     */
    private Class fType;

    public BaseDetailsPage(String title, Class type) {
        fTitle = title;
        fType = type;
    }

    public void createContents(Composite parent) {
        // The toolkit comes from the managed form, so getToolkit returns null until createContents
        // has run on an initialized part.
        fToolkit = getManagedForm().getToolkit();

        parent.setLayout(new GridLayout(1, true));

        Section section = fToolkit.createSection(parent, Section.SHORT_TITLE_BAR);
        section.setLayoutData(new GridData(GridData.FILL_BOTH));
        section.marginHeight = 5;
        section.marginWidth = 5;
        section.setText(fTitle);

        Composite infoContainer = fToolkit.createComposite(section);
        section.setClient(infoContainer);

        infoContainer.setLayoutData(new GridData(GridData.FILL_BOTH));
        // Two unequal columns hold one fixed label and one value label per row, which is the
        // pairing createNameValueLabel relies on.
        infoContainer.setLayout(new GridLayout(2, false));

        createInfoSection(infoContainer);
    }

    protected abstract void createInfoSection(Composite parent);

    protected abstract void updateFields(Object input);

    protected FormToolkit getToolkit() {
        return fToolkit;
    }

    public void selectionChanged(IFormPart part, ISelection selection) {
        if (selection instanceof IStructuredSelection) {
            IStructuredSelection ss = (IStructuredSelection) selection;
            // Empty and multi-element selections are ignored, so the fields keep showing the
            // previous object.
            if (ss.size() != 1) {
                return;
            }

            Object sel = ss.getFirstElement();
            if (fType.isInstance(sel)) {
                updateFields(sel);
            }
        }
    }

    /**
     * Adds a fixed label that keeps its natural width and an initially empty value label that
     * grabs the extra horizontal space, and returns the value label so the caller can set its text
     * later.
     */
    protected Label createNameValueLabel(Composite parent, String label) {
        Label fixed = getToolkit().createLabel(parent, label);
        fixed.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        Label var = getToolkit().createLabel(parent, "");
        var.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        return var;
    }
}
