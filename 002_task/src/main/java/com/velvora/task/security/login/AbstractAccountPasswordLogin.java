/*
 * Gathers an account and password, from the console when there is no task window or else from a
 * reusable modal dialog. It hands them to the subclass's three-argument login until a user comes
 * back, the user cancels, or the retry limit is reached. account, password and tu are shared
 * fields, so typed values prefill the next dialog and a found user stays in tu for later calls.
 * encrypt and getEncryptString turn a raw password into the form chosen by passwordAlgorithm, so
 * it can be compared with a stored value.
 */
package com.velvora.task.security.login;

import com.velvora.are.ARE;
import com.velvora.are.io.SystemConsole;
import com.velvora.are.security.DESEncrypt;
import com.velvora.are.util.MD5;
import com.velvora.task.Task;
import com.velvora.task.security.LoginModule;
import com.velvora.task.security.TaskUser;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class AbstractAccountPasswordLogin implements LoginModule {
	
	private String accountPrompt="Account";
	private String passwordPrompt="Password";
	/**
	 * Null means passwords stay unchanged; "DES-ARE" and "MD5-ARE" (any case) pick the DESEncrypt
	 * and MD5 helpers, and any other name goes to MessageDigest.
	 */
	private String passwordAlgorithm=null;
	
	private int maxRetryTimes=3;
	
	private String account=null;
	private String password=null;
	
	private TaskUser tu=null;
	
	protected abstract TaskUser login(Task task,String account,String password);
	
	/**
	 * 登录抽象模块。
	 * 此模块将在至多getMaxRetryTimes()次机会内获取账号和密码，
	 * 然后通过account和password验证账号密码的正确性，如果验证不通过，系统将
	 * 进行下一次尝试，直到getMaxRetryTimes()次机会用完；用户取消时立即结束。
	 */
	public final TaskUser login(Task task) {
		int retryTimes=0;
		// A limit of zero or less skips prompting entirely, so the result is tu as it stands: null
		// unless an earlier call already succeeded.
		while(tu==null &&retryTimes < getMaxRetryTimes()){
			if(enterAccountAndPassword(task)){
				tu=login(task,account,password);
			}else{
				ARE.getLog().debug("Login Canceled!");
				break;
			}
			retryTimes++;
		}
		return tu;
	}
	
	private AccountPasswordEnterWindow enterWindow   = null;
	/**
	 * 此方法通过控制台或者窗口获取用户的登录账号和密码，如果获取的时候遇到错误或者用户取消，
	 * 那么该方法返回false，否则返回true。
	 * 如果该方法返回的true，则account和password一定包含了用户期望的登录账号和密码，但是账号
	 * 并不一定真实存在。
	 */
	private final boolean enterAccountAndPassword(Task task){
		// Without a task window the console is used; a null or whitespace-only account counts as a
		// cancel, while a null password is kept as null.
		if(task==null || task.getTaskWindow()==null){
			account=SystemConsole.readLine(getAccountPrompt()+": ");
			char[] pw=SystemConsole.readPassword(getPasswordPrompt()+": ");
			if(pw!=null){
				password=new String(pw);
			}else{
				password=null;
			}
			if(account==null || account.matches("[\\s]*")){
				return false;
			}
			return true;
		}
		
		// The dialog is built once and reused, and refilled with the last values so a retry shows
		// what was typed before.
		if(enterWindow==null){
			enterWindow=new AccountPasswordEnterWindow(task.getTaskWindow());
			enterWindow.setAccountLabel(getAccountPrompt());
			enterWindow.setPasswordLabel(getPasswordPrompt());
		}
		enterWindow.setAccount(account);
		enterWindow.setPassword(password);
		if(!enterWindow.enterAccountAndPassword()){
			enterWindow.dispose();
			return false;
		}else{
			account=enterWindow.getAccount();
			password=enterWindow.getPassword();
			enterWindow.dispose();
			return true;
		}
	}
	
	/**
	 * 根据参数PasswordAlgorithm设定的算法，对原始密码进行加密运算
	 */
	protected final byte[] encrypt(String srcData){
		// Null becomes the empty string, and the bytes come from the platform default charset.
		if(srcData==null)srcData="";
		return encrypt(srcData.getBytes());
	}
	
	protected final byte[] encrypt(byte[] srcData){
		byte [] enData =null;
		String alg=getPasswordAlgorithm();
		if(alg==null){
			enData=srcData;
		}else if(alg.equalsIgnoreCase("DES-ARE")){
			enData=DESEncrypt.encrypt(srcData);
		}else if(alg.equalsIgnoreCase("MD5-ARE")){
			enData=(new MD5()).getMD5ofBytes(new String(srcData));
		}else{
			// Any other name is looked up in MessageDigest, e.g. "SHA-256" gives a 32-byte digest;
			// an unknown name is logged and the raw bytes are returned.
			try {
				MessageDigest md = MessageDigest.getInstance(alg);
				enData=md.digest(srcData);
			} catch (NoSuchAlgorithmException ex) {
				ARE.getLog().debug("Not support algorithm: "+alg,ex);
				enData=srcData;
			} 
		}
		return enData;
	}
	
	/**
	 * 根据参数PasswordAlgorithm设定的算法，对原始密码进行加密运算，返回大写的字符串
	 */
	public final String getEncryptString(String srcData){
		if(srcData == null)return null;
		String enString =null;
		String alg=getPasswordAlgorithm();
		if(alg==null){
			enString=srcData;
		}else if(alg.equalsIgnoreCase("DES-ARE")){
			enString=DESEncrypt.encrypt(srcData);
		}else if(alg.equalsIgnoreCase("MD5-ARE")){
			enString=(new MD5()).getMD5ofStr(srcData);
		}else{
			byte[] d=encrypt(srcData);
			StringBuffer sb=new StringBuffer();
			for(int i=0;i<d.length;i++){
				int t=d[i];
				// Each byte becomes two hex digits, and masking keeps negative bytes correct: 0xAB
				// (-85) gives (-85>>4)&0xf = 10 and -85&0xf = 11, so "ab", later "AB".
				sb.append(Integer.toString((t >> 4) & 0xf, 16)).append(Integer.toString(t & 0xf, 16));
			}
			enString=sb.toString();
		}
		// Every branch is upper-cased, so with no algorithm "secret" comes back as "SECRET".
		return enString.toUpperCase();
	}


	public int getMaxRetryTimes() {
		return maxRetryTimes;
	}


	public void setMaxRetryTimes(int maxRetryTimes) {
		this.maxRetryTimes = maxRetryTimes;
	}


	public String getAccountPrompt() {
		return accountPrompt;
	}


	public void setAccountPrompt(String accountPrompt) {
		this.accountPrompt = accountPrompt;
	}


	public String getPasswordPrompt() {
		return passwordPrompt;
	}


	public void setPasswordPrompt(String passwordPrompt) {
		this.passwordPrompt = passwordPrompt;
	}


	public String getPasswordAlgorithm() {
		return passwordAlgorithm;
	}


	public void setPasswordAlgorithm(String passwordAlgorithm) {
		this.passwordAlgorithm = passwordAlgorithm;
	}
}
