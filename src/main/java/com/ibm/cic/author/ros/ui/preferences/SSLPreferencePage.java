/*
 * Shows a preference page where the user turns on nonsecure-connection mode and chooses whether it
 * lasts permanently, in the plug-in's preference store, or only for the current session, in a
 * singleton session state. createContents builds a note, two labels, a check box and two radio
 * buttons, then calls loadValues so the widgets show the current state. The check box listener
 * enables or disables the radios as it is toggled. performOk writes the choice back to both
 * places, drops existing connections, passes the current prompter through setPrompter again and
 * reopens the content model.
 */
package com.ibm.cic.author.ros.ui.preferences;

import com.ibm.cic.author.ros.ui.Messages;
import com.ibm.cic.author.ros.ui.ROSAuthorUI;
import com.ibm.cic.common.core.preferences.ICicPreferenceConstants;
import com.ibm.cic.common.downloads.INonsecureConnectionPrompter;
import com.ibm.cic.common.downloads.NonsecureConnectionManager;
import com.ibm.cic.common.downloads.NonsecureConnectionPrompter;
import com.ibm.cic.common.downloads.NonsecureConnectionSessionState;
import com.ibm.cic.ros.ui.model.AppController;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

/**
 * A preference page implementation for the non secure connection preferences.
 * 
 */

public class SSLPreferencePage extends PreferencePage implements
        IWorkbenchPreferencePage {

    /**
     * Master check box; the two radio buttons below are enabled only while it is checked.
     */
    private Button useNonsecureMode;
    private Button permanent;
    private Button sessionOnly;
    

    public SSLPreferencePage() {
        super();
        // Both loadValues and performOk read and write the SSL_NONSECURE_MODE key in this store,
        // so it must be set before either runs.
        setPreferenceStore(ROSAuthorUI.getDefault().getPreferenceStore());
    }


    protected Control createContents(Composite parent) {

        initializeDialogUnits(parent);
        final Font font = parent.getFont();

        Composite rootComposite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.verticalSpacing = 10;
        rootComposite.setLayout(layout);
        rootComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

        // The note row is added to rootComposite before the group, so it appears above the SSL
        // settings.
        createNoteComposite(font, rootComposite,
                Messages.PreferencePage_Internet_Note,
                Messages.PreferencePage_Internet_NoteMsg);

        Group sslGroup = new Group(rootComposite, SWT.NONE);
        layout = new GridLayout();
        layout.verticalSpacing = 8;
        sslGroup.setLayout(layout);
        sslGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        sslGroup.setText(Messages.PreferencePage_Internet_SSLGroup);

        Label sslLabel = new Label(sslGroup, SWT.WRAP);
        sslLabel.setFont(font);
        sslLabel.setText(Messages.PreferencePage_Internet_SSLLabel);
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        // A width hint lets the SWT.WRAP label wrap its text instead of widening the page to fit
        // the whole message on one line.
        data.widthHint = 220;
        sslLabel.setLayoutData(data);
        
        Label sessionNoteLabel = new Label(sslGroup, SWT.WRAP);
        sessionNoteLabel.setFont(font);
        sessionNoteLabel.setText(Messages.PreferencePage_Internet_SessionNote);
        data = new GridData(GridData.FILL_HORIZONTAL);
        data.widthHint = 220;
        sessionNoteLabel.setLayoutData(data);

        useNonsecureMode = new Button(sslGroup, SWT.CHECK);
        useNonsecureMode.setFont(font);
        useNonsecureMode.setText(Messages.PreferencePage_Internet_NonsecureModeButton);
        
        // Only the enabled state changes here, never the selection, so the radio choice made
        // earlier is kept when the box is unchecked and checked again.
        useNonsecureMode.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                if (useNonsecureMode.getSelection()) {
                    permanent.setEnabled(true);
                    sessionOnly.setEnabled(true);
                } else {
                    permanent.setEnabled(false);
                    sessionOnly.setEnabled(false);
                }
            }
        });


        // Both radios share sslGroup as their parent, so SWT keeps at most one of them selected;
        // together they record whether the mode is permanent or for this session only.
        permanent = new Button(sslGroup, SWT.RADIO);
        permanent.setFont(font);
		permanent.setText(Messages.PreferencePage_Internet_Permanent);
        data = new GridData();
        data.horizontalIndent = 20;
        permanent.setLayoutData(data);
        // Created disabled; loadValues enables the radios when nonsecure mode is already on.
        permanent.setEnabled(false);

        sessionOnly = new Button(sslGroup, SWT.RADIO);
        sessionOnly.setFont(font);
        sessionOnly.setText(Messages.PreferencePage_Internet_SessionOnly);
        data = new GridData();
        data.horizontalIndent = 20;
        sessionOnly.setLayoutData(data);
        sessionOnly.setEnabled(false);

        // loadValues sets all three buttons, so it must run after each of them has been created.
        loadValues();

        return rootComposite;
    }


    /**
     * Builds a two-column row with a bold title on the left and a wrapping message on the right,
     * and returns that row.
     */
    protected Composite createNoteComposite(Font font, Composite composite,
            String title, String message) {
        Composite messageComposite = new Composite(composite, SWT.NONE);
        GridLayout messageLayout = new GridLayout();
        messageLayout.numColumns = 2;
        messageLayout.marginWidth = 0;
        messageLayout.marginHeight = 0;
        messageComposite.setLayout(messageLayout);
        messageComposite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
        messageComposite.setFont(font);

        final Label noteLabel = new Label(messageComposite, SWT.BOLD);
        noteLabel.setText(title);
        noteLabel.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
        noteLabel.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));

        // The listener is registered on the global JFace font registry and swaps the title's font
        // whenever the banner font changes.
        final IPropertyChangeListener fontListener = new IPropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
                if (JFaceResources.BANNER_FONT.equals(event.getProperty())) noteLabel.setFont(JFaceResources.getFont(JFaceResources.BANNER_FONT));
            }
        };
        JFaceResources.getFontRegistry().addListener(fontListener);

        // Removing the listener when the label is disposed stops the global registry from keeping
        // a reference to the listener and its label after the page closes.
        noteLabel.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent event) {
                JFaceResources.getFontRegistry().removeListener(fontListener);
            }
        });

        Label messageLabel = new Label(messageComposite, SWT.WRAP);
        messageLabel.setText(message);
        messageLabel.setFont(font);
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        data.widthHint = 180;
        messageLabel.setLayoutData(data);

        return messageComposite;
    }


    /**
     * Nothing to set up here, because the preference store is already assigned in the constructor.
     */
    public void init(IWorkbench workbench) {
    }


    /**
     * Load values from preference store.
     */
    private void loadValues() {

        IPreferenceStore pStore = getPreferenceStore();

        // The stored preference is checked first, so if both it and the session state are true,
        // the page shows permanent mode.
        boolean nonsecureMode = pStore.getBoolean(ICicPreferenceConstants.SSL_NONSECURE_MODE.key());

        if (nonsecureMode) {
            // value is set within preference store
            useNonsecureMode.setSelection(true);
            permanent.setEnabled(true);
            permanent.setSelection(true);
            sessionOnly.setEnabled(true);
            sessionOnly.setSelection(false);
        } else if (NonsecureConnectionSessionState.INSTANCE.isNonsecureMode()) {
            // value is set only for the current session
            useNonsecureMode.setSelection(true);
            permanent.setEnabled(true);
            permanent.setSelection(false);
            sessionOnly.setEnabled(true);
            sessionOnly.setSelection(true);
        } else {
            // no value is set
            useNonsecureMode.setSelection(false);
            permanent.setEnabled(false);
            permanent.setSelection(false);
            sessionOnly.setEnabled(false);
            // Session-only is preselected even though the radios are disabled, so checking the box
            // offers session-only as the default choice.
            sessionOnly.setSelection(true);
        }
    }


    public boolean performOk() {

        // set the user preference and session non-secure connection state
        if (useNonsecureMode.getSelection()) {
            // The session state and the stored preference are never both set true. Session-only
            // sets the session flag and stores false, permanent stores true and clears the session
            // flag, and an unchecked box clears both.
            if (sessionOnly.getSelection()) {
                NonsecureConnectionSessionState.INSTANCE.setNonsecureMode(true);
                getPreferenceStore().setValue(ICicPreferenceConstants.SSL_NONSECURE_MODE.key(), false);
            } else {
                NonsecureConnectionSessionState.INSTANCE.setNonsecureMode(false);
                getPreferenceStore().setValue(ICicPreferenceConstants.SSL_NONSECURE_MODE.key(), true);
            }
        } else {
            NonsecureConnectionSessionState.INSTANCE.setNonsecureMode(false);
            getPreferenceStore().setValue(ICicPreferenceConstants.SSL_NONSECURE_MODE.key(), false);
        }
        
        // drop all existing connections
        NonsecureConnectionManager.INSTANCE.dropConnections();

        // reset the current prompter
        INonsecureConnectionPrompter previousPrompter = NonsecureConnectionPrompter.INSTANCE.getPrompter();
        // The prompter is captured before being cleared, so the second call restores the same
        // instance after passing null through setPrompter first.
        NonsecureConnectionPrompter.INSTANCE.setPrompter(null);
        NonsecureConnectionPrompter.INSTANCE.setPrompter(previousPrompter);

        // The model is reloaded last, after the new mode and the prompter are in place, so it is
        // rebuilt under the new setting.
        AppController.getInstance().openContentModel(PlatformUI.getWorkbench().getActiveWorkbenchWindow());

        // Always returns true, so the page never blocks the OK action.
        return true;
    }

}
