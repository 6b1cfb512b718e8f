/*
 * A modal Swing dialog that asks for an account and password and reports whether the user
 * confirmed. enterAccountAndPassword shows it and, because the dialog is modal, returns only after
 * a button hides it; the button listeners store the typed values in account and password and set
 * enterOk. Components are created lazily by their getters during initComponents, and the
 * constructors then center the 300 by 180 window on its owner or on the screen. setAccount and
 * setPassword fill both the stored value and the visible field, so a caller can prefill the form
 * before showing it.
 */
package com.velvora.task.security.login;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.Spring;
import javax.swing.SpringLayout;

public class AccountPasswordEnterWindow extends JDialog {
	private static final long serialVersionUID = 1L;
	
	private JPasswordField passwordPasswordField = null;
	private JLabel passwordLabel = null;
	private JLabel errorLabel = null;
	private JButton okButton = null;
	private JLabel accountLabel = null;
	private JButton cancelButton = null;
	private JTextField accountTextField = null;

	public AccountPasswordEnterWindow(){
		this.initComponents();
		this.fitPosition();
	}
	
	public AccountPasswordEnterWindow(Frame owner) {
		super(owner);
		this.initComponents();
		this.fitPosition();
	}

	public AccountPasswordEnterWindow(Dialog owner) {
		super(owner);
		this.initComponents();
		this.fitPosition();
	}

	public void setAccountLabel(String label){
		// The colon is added here, so callers pass the bare prompt, e.g. "Account" shows as
		// "Account:".
		accountLabel.setText(label+":");
	}
	
	public void setPasswordLabel(String label){
		passwordLabel.setText(label+":");
	}
	
	private void fitPosition(){
		Container c=this.getParent();
		Point center=null;
		// The parent is the owner given to the constructor; without a visible owner the screen
		// center is used instead.
		if(c==null || !c.isVisible()){
			Dimension d=Toolkit.getDefaultToolkit().getScreenSize();
			center=new Point(((int)d.getWidth())/2,((int)d.getHeight())/2);
		}else{
			center=new Point(c.getX()+c.getWidth()/2,c.getY()+c.getHeight()/2);
		}

		// Offsets by half the window size set in initComponents: on a 1920 by 1080 screen the
		// center (960,540) gives a top-left corner of (810,450).
		Point o=new Point(center.x-this.getWidth()/2,center.y-this.getHeight()/2);
		this.setLocation(o);
	}
    
    /**
	 * 构造输入用户名密码的程序框
	 */
	private void initComponents(){
		// The title-bar close does nothing, so only Ok or Cancel can end the modal wait and set
		// enterOk.
		this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		this.setTitle("Login To System");
		this.setModal(true);
		this.setName("loginwindow");
		this.setResizable(false);
		
		Container c=this.getContentPane();
		c.setLayout(new BorderLayout());
		
		c.add(Box.createVerticalStrut(20),BorderLayout.NORTH);
		c.add(Box.createHorizontalStrut(20),BorderLayout.WEST);
		c.add(Box.createHorizontalStrut(20),BorderLayout.EAST);
		
		c.add(this.getInputPanel(),BorderLayout.CENTER);
		c.add(this.getOptionPanel(),BorderLayout.SOUTH);
		
		// pack lays out the components first; the fixed size then replaces the packed size.
		this.pack();
		this.setSize(300,180);
	}
    
    /**
     * 构造账号、密码输入框及错误提示所在的面板
     */
    private JPanel getInputPanel() {
    	JPanel inputPanel=new JPanel();
    	SpringLayout l=new SpringLayout();
    	inputPanel.setLayout(l);
    	JLabel[] label=new JLabel[]{this.getAccountLabel(),this.getPasswordLabel()};
    	Component[] comp=new Component[]{this.getAccountTextField(),this.getPasswordPasswordField()};
    	for(int i=0;i<label.length;i++){
    		inputPanel.add(label[i]);
    		inputPanel.add(comp[i]);
    		// The first label is pinned 20 pixels from the panel's top and left; each later label
    		// goes 20 pixels below the one before, with right edges aligned so the colons line up.
    		if(i==0){
    			l.putConstraint(SpringLayout.NORTH, label[i],Spring.constant(20),SpringLayout.NORTH, inputPanel);
    			l.putConstraint(SpringLayout.WEST, label[i], 20,SpringLayout.WEST,inputPanel);
    		}else{
    			l.putConstraint(SpringLayout.NORTH, label[i],Spring.constant(20),SpringLayout.SOUTH, label[i-1]);
    			l.putConstraint(SpringLayout.EAST, label[i], 0, SpringLayout.EAST,label[i-1]);
    		}
    		// Each field starts 5 pixels right of its label and shares the label's bottom edge.
    		l.putConstraint(SpringLayout.WEST, comp[i], Spring.constant(5), SpringLayout.EAST,label[i]);
    		l.putConstraint(SpringLayout.SOUTH, comp[i],0,SpringLayout.SOUTH, label[i]);
    	}
    	inputPanel.add(this.getErrorLabel());
    	// The error text sits 20 pixels below the password label, left-aligned with it.
    	l.putConstraint(SpringLayout.NORTH, this.getErrorLabel(),Spring.constant(20),SpringLayout.SOUTH, label[label.length-1]);
    	l.putConstraint(SpringLayout.WEST, this.getErrorLabel(), 0, SpringLayout.WEST,label[label.length-1]);
    	return inputPanel;
    }

	private JLabel getAccountLabel() {
		if(accountLabel==null){
			accountLabel=new JLabel("Account:");
		}
		return accountLabel;
	}
	
	private JLabel getPasswordLabel() {
		if(passwordLabel==null){
			passwordLabel=new JLabel("Password:");
		}
		return passwordLabel;
	}
	private JLabel getErrorLabel() {
		if(errorLabel==null){
			errorLabel =new JLabel("");
			// Red text, which stays empty until Ok finds a blank account.
			errorLabel.setForeground(new Color(255,0,0));
			errorLabel.setAutoscrolls(true);
		}
		return errorLabel;
	}
    
    

	/**
	 * This method initializes accountTextField  
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getAccountTextField() {
		if(accountTextField==null){
			accountTextField =new JTextField();
			accountTextField.setPreferredSize(new Dimension(160,24));
			accountTextField.addActionListener(new ActionListener() {
				/* (non-Javadoc)
				 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
				 */
				public void actionPerformed(ActionEvent evt) {
					// Enter in the account field moves focus to the password field instead of
					// submitting.
					passwordPasswordField.requestFocusInWindow();
				}
			});
			accountTextField.addFocusListener(new FocusAdapter() {
				/* (non-Javadoc)
				 * @see java.awt.event.FocusAdapter#focusGained(java.awt.event.FocusEvent)
				 */
				public void focusGained(FocusEvent evt) {
					// Focusing either field clears any earlier error message.
					errorLabel.setText("");
				}
			});
		}
		return accountTextField;
	}

	/**
	 * This method initializes passwordPasswordField	
	 * 	
	 * @return javax.swing.JPasswordField	
	 */
	private JPasswordField getPasswordPasswordField() {
		if(passwordPasswordField==null){
			passwordPasswordField =new JPasswordField();
			passwordPasswordField.setPreferredSize(new Dimension(160,24));
			passwordPasswordField.addActionListener(new ActionListener() {
				/* (non-Javadoc)
				 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
				 */
				public void actionPerformed(ActionEvent evt) {
					// Enter in the password field only moves focus to Ok; the form is submitted by
					// activating that button.
					okButton.requestFocusInWindow();
				}
			});
			passwordPasswordField.addFocusListener(new FocusAdapter() {
				/* (non-Javadoc)
				 * @see java.awt.event.FocusAdapter#focusGained(java.awt.event.FocusEvent)
				 */
				public void focusGained(FocusEvent evt) {
					errorLabel.setText("");
				}
			});
		}
		return passwordPasswordField;
	}

	/**
	 * This method initializes optionsPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getOptionPanel() {
		JPanel opp=new JPanel(new FlowLayout());
		opp.add(getOkButton());
		opp.add(getCancelButton());
		return opp;
	}

	/**
	 * This method initializes okButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getOkButton() {
		if(okButton==null){
			okButton =new JButton("Ok");
			okButton.setActionCommand("ok");
			okButton.setPreferredSize(new Dimension(80,30));
			okButton.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent evt) {
					String id=accountTextField.getText();
					// A null, empty or whitespace-only account keeps the dialog open and shows an
					// error.
					if(id==null || id.trim().length()<1){
						errorLabel.setText("Account is empty!");
						return;
					}
					
					account=id;
					char[] pw=passwordPasswordField.getPassword();
					// An empty password is stored as the empty string, so after Ok getPassword is
					// never null.
					if(pw!=null && pw.length!=0){
						password=new String(pw);
					}else{
						password="";
					}
					enterOk=true;
					// Hiding the modal dialog releases the waiting setVisible(true) call in
					// enterAccountAndPassword.
					setVisible(false);
				}
				
			});
		}
		return okButton;
	}

	private boolean enterOk=false;

	/**
	 * This method initializes cancelButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getCancelButton() {
		if(cancelButton==null){
			cancelButton =new JButton("Cancel");
			cancelButton.setActionCommand("cancel");
			cancelButton.setPreferredSize(new Dimension(80,30));
			cancelButton.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent evt) {
					// Cancel clears both stored values and both fields, so getAccount and
					// getPassword return null afterwards.
					setAccount(null);
					setPassword(null);
					enterOk=false;
					setVisible(false);
				}
				
			});
		}
		return cancelButton;
	}
	
	private String  account;
	private String  password;
	
	/**
	 * 显示用户名/密码输入窗口，等待用户选择Ok/Cancel之后返回
	 */
	public boolean enterAccountAndPassword(){
		// Blocks here until a button hides the dialog.
		this.setVisible(true);
		return enterOk;
	}
	/**
	 * @return the account
	 */
	public String getAccount() {
		return account;
	}

	/**
	 * @param account the account to set
	 */
	public void setAccount(String account) {
		this.account = account;
		// Also fills the text field, so a reused dialog shows the earlier entry.
		this.getAccountTextField().setText(account);
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @param password the password to set
	 */
	public void setPassword(String password) {
		this.password = password;
		this.getPasswordPasswordField().setText(password);
	}

}
