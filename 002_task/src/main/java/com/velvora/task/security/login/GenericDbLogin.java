/*
 * Checks the entered account against one row of a database user table. getQuerySql builds a select
 * from the configured table and column settings and caches it, and each setter that affects that
 * text clears the cache. login runs the query with the account bound as the only parameter and
 * copies id, name and any extra columns into a DefaultUser. It then lets isValidUser compare the
 * stored password with the entered one. When encodingConvert is on, strings are re-decoded between
 * the platform charset and dbEncoding on the way in and out.
 */
package com.velvora.task.security.login;

import com.velvora.are.ARE;
import com.velvora.task.Task;
import com.velvora.task.security.DefaultUser;
import com.velvora.task.security.TaskUser;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * 数据库登录模型。
 * 此模块将在数据库中查找用户的ID/NAME/PASSWORD，并且将一些属性存入TASKUSER中
 * SQL结构为：
 * <code>select UserID,UserName,UserPassword,[<i>propertyColumn1</i>,<i>propertyColumn2</i>,...] from $table
 * where (<i>account</i>=?) and ($validAccountFilter)</code>
 * <p>属性</p>
 * <li> table</li> 
 * <p> 用户表名称</p>
 * <li> accountColumn</li> 
 * <p> 用户登录账号字段，默认使用ACCOUNT字段</p>
 * <li>idColumn</li>
 * <p> 标识用户ID字段，默认使用<i>account</i>的值</p>
 * <li> nameColumn</li> 
 * <p> 用户名称字段，默认使用 idColumn 的值</p>
 * <li> passwordColumn</li> 
 * <p> 用户密码字段，默认使用PASSWORD字段，加密算法、加密编码等，参考 <code>AbstractAccountPasswordLogin</code> </p>
 * <li> validAccountFilter</li> 
 * <p> 表示有效用户的<code>where</code>子句，默认没有</p>
 * <li> propertyColumns</li> 
 * <p> 属性字段的列表，用逗号分割</p>
 * <li>database</li> 
 * <p> 数据库名称，默认使用undefined_db</p>
 * <li>dbEncoding</li> 
 * <p> 操作系统编码为一种格式，程序内部为另外一种格式，而数据库使用第三种格式保存的时候，需要使用该参数制定操作系统的编码格式</p>
 */
public class GenericDbLogin extends AbstractAccountPasswordLogin {
	private String database="undefined_db";
	private String table=null;
	private String accountColumn=null;
	private String idColumn=null;
	private String nameColumn=null;
	private String passwordColumn=null;
	private String dbEncoding="GB18030";
	private String propertyColumns=null;
	private String validAccountFilter=null;
	/**
	 * Starts false even though dbEncoding has a default, since only setDbEncoding runs the check
	 * that can turn it on.
	 */
	private boolean encodingConvert=false;
	
	public String getDatabase() {
		return database;
	}

	public void setDatabase(String database) {
		this.database = database;
	}
	
	public String getDbEncoding() {
		return dbEncoding;
	}

	public void setDbEncoding(String dbEncoding) {
		this.dbEncoding = dbEncoding;
		// Cleared too because the filter in the cached SQL is converted only while encodingConvert
		// is on.
		querySql=null;
		if(dbEncoding==null){
			encodingConvert=false;
			return;
		}
		//验证数据库编码格式是否有效
		String testchar="设置数据源的字符编码格式，格式必须认识。中国wertijseren12309&%(|{}\t\n";
		try {
			// Encodes the sample in dbEncoding and decodes it with the platform default; if the
			// text survives unchanged the two charsets agree and no conversion is needed,
			// otherwise conversion is turned on.
			String s=new String(testchar.getBytes(dbEncoding));
			if(s.equals(testchar)){
				encodingConvert=false;
			}else{
				encodingConvert=true;
			}
		} catch (UnsupportedEncodingException e) {
			// An unknown charset name leaves conversion off and is only logged.
			encodingConvert=false;
			ARE.getLog().debug("Invalid DBEncoding "+ dbEncoding + "！",e);
		}
	}

	public String getIdColumn() {
		return idColumn;
	}

	public void setIdColumn(String idColumn) {
		this.idColumn = idColumn;
		querySql=null;
	}

	public String getNameColumn() {
		return nameColumn;
	}

	public void setNameColumn(String nameColumn) {
		this.nameColumn = nameColumn;
		querySql=null;
	}

	public String getPasswordColumn() {
		return passwordColumn;
	}

	public void setPasswordColumn(String passwordColumn) {
		this.passwordColumn = passwordColumn;
		querySql=null;
	}

	public String getPropertyColumns() {
		return propertyColumns;
	}

	public void setPropertyColumns(String propertyColumns) {
		this.propertyColumns = propertyColumns;
		querySql=null;
	}

	public String getValidAccountFilter() {
		return validAccountFilter;
	}

	public void setValidAccountFilter(String validAccountFilter) {
		this.validAccountFilter = validAccountFilter;
		querySql=null;
	}

	public String getTable() {
		return table;
	}

	public void setTable(String table) {
		this.table = table;
		querySql=null;
	}

	public String getAccountColumn() {
		return accountColumn;
	}

	public void setAccountColumn(String accountColumn) {
		this.accountColumn = accountColumn;
		querySql=null;
	}

	private String querySql=null;
	
	protected final TaskUser login(Task task, String account, String password) {
		Connection conn =null;
		PreparedStatement stmt =null;
		ResultSet rs = null;
		DefaultUser du = null;
		try{
			conn = ARE.getDBConnection(getDatabase());
			stmt=conn.prepareStatement(getQuerySql());
			// The converted account is also the value isValidUser receives later.
			if(encodingConvert)account=native2DbEncodingString(account);
			stmt.setString(1,account);
			rs=stmt.executeQuery();
			// Only the first matching row is used; no row means the login fails with null.
			if(rs.next()){
				DefaultUser tempUser=new DefaultUser();
				String uid=rs.getString("UserID");
				String uname=rs.getString("UserName");
				String upasswd=rs.getString("UserPassword");
				if(encodingConvert){
					tempUser.setId(db2NativeEncodingString(uid));
					tempUser.setName(db2NativeEncodingString(uname));
					//第4列起的每个字段作为用户属性
					ResultSetMetaData md=rs.getMetaData();
					// Columns from the fourth on are the property columns, since the first three
					// are UserID, UserName and UserPassword; each is stored under its upper-cased
					// column name, and null values are skipped.
					for(int i=4;i<=md.getColumnCount();i++){
						String pn=md.getColumnName(i).toUpperCase();
						String pv=rs.getString(i);
						if(pn!=null && pv!=null)tempUser.setProperty(pn,db2NativeEncodingString(pv));
					}
				}else{
					tempUser.setId(uid);
					tempUser.setName(uname);
					//第4列起的每个字段作为用户属性
					ResultSetMetaData md=rs.getMetaData();
					for(int i=4;i<=md.getColumnCount();i++){
						String pn=md.getColumnName(i).toUpperCase();
						String pv=rs.getString(i);
						if(pn!=null && pv!=null)tempUser.setProperty(pn,pv);
					}
				}
				// The user is returned only if isValidUser accepts it; otherwise du stays null.
				if(isValidUser(account,password,upasswd,tempUser)){
					du=tempUser;
				}else{
					ARE.getLog().debug("Invalid user cause login faild!");
				}
			}else{
				ARE.getLog().debug("Not exists user cause login faild!");
			}
			rs.close();
			stmt.close();
			conn.close();
		}catch(SQLException e){
			// On a database error the failure is logged, each open resource is closed, and null is
			// returned.
			ARE.getLog().debug("Database exception cause login faild!",e);
			if(rs!=null){
				try {
					rs.close();
				} catch (SQLException ex) {
					ARE.getLog().debug(ex);
				}
				rs=null;
			}
			if(stmt!=null){
				try {
					stmt.close();
				} catch (SQLException ex) {
					ARE.getLog().debug(ex);
				}
				stmt=null;
			}
			if(conn!=null){
				try {
					conn.close();
				} catch (SQLException ex) {
					ARE.getLog().debug(ex);
				}
				conn=null;
			}
			
		}		
		return du;
	}

	/**
	 * 将操作系统字符编码转换成数据库字符编码
	 * @param nativeString
	 */
	private String native2DbEncodingString(String nativeString){
		String ns=null;
		if(nativeString!=null){
			try {
				// Takes the bytes in the platform default charset and reads them as dbEncoding; an
				// unsupported name returns the input unchanged.
				ns=new String(nativeString.getBytes(),getDbEncoding());
			} catch (UnsupportedEncodingException ex) {
				ARE.getLog().debug("Invalid dbecoding",ex);
				ns=nativeString;
			}
		}
		return ns;
	}
	/**
	 * 将数据库字符编码转换成操作系统字符编码
	 * @param dbString
	 */
	private String db2NativeEncodingString(String dbString){
		String ns=null;
		if(dbString!=null){
			try {
				// The reverse step: the bytes in dbEncoding are read back with the platform
				// default.
				ns=new String(dbString.getBytes(getDbEncoding()));
			} catch (UnsupportedEncodingException ex) {
				ARE.getLog().debug("Invalid dbecoding",ex);
				ns=dbString;
			}
		}
		return ns;
	}
	/**
	 * 用于检查用户登录名密码是否有效。应用程序可以继承该类并覆盖该方法，从而
	 * 实现自己的验证功能，例如不允许密码为空等。
	 * @param loginAccount 输入的账号
	 * @param loginPassword 输入的密码
	 * @param dbPassword 从数据库中读取的密码
	 * @param tempUser 已经加入属性列表的用户信息
	 */
	protected boolean isValidUser(String loginAccount,String loginPassword,String dbPassword,TaskUser tempUser){
		// A row without an id is never a valid user.
		if(tempUser.getId()==null){
			return false;
		}
		// Exactly one null password fails, while two null passwords succeed without any
		// comparison.
		if((loginPassword==null)^(dbPassword==null)){
			return false;
		}
		if(loginPassword==null && dbPassword==null)return true;
		// With no algorithm the plain texts must match exactly; otherwise the stored value must
		// equal the upper-cased encoded entry, e.g. 40 upper-case hex digits for "SHA-1".
		if(getPasswordAlgorithm()==null){
			return dbPassword.equals(loginPassword);
		}
		return dbPassword.equals(getEncryptString(loginPassword));
	}
	/**
	 * 设置各个字段，以生成正确的查询语句。
	 */
	protected final String getQuerySql(){
		if(querySql==null){
			StringBuffer sb=new StringBuffer("select ");
			String id=getIdColumn();
			String name=getNameColumn();
			String account=getAccountColumn();
			String password=getPasswordColumn();
			String property=getPropertyColumns();
			
			// Defaults: with every column setting unset and table USERS the result is "select
			// Account as UserID,Account as UserName,Password as UserPassword from USERS where
			// (Account=?)".
			if(account==null)account="Account"; //如果没有帐户列……
			if(id==null)id=account;
			if(name==null)name=id;
			if(password==null)password="Password";
			
			sb.append(id).append(" as UserID,");
			sb.append(name).append(" as UserName,");
			sb.append(password).append(" as UserPassword");
			// Property columns are appended as written, so they must form a comma-separated column
			// list; a blank value adds nothing.
			if(property!=null && !property.matches("[\\s]*"))sb.append(",").append(property);
			sb.append(" from ").append(getTable());
			// Only the account value is a bound parameter; the table, column names and filter are
			// inserted as text.
			sb.append(" where (").append(account).append("=?)");
			String filter=getValidAccountFilter();
			if(filter!=null&&!filter.matches("[\\s]*")){
				// When conversion is on, the filter is recoded the same way as the account.
				if(encodingConvert)filter=native2DbEncodingString(filter);
				sb.append(" and (").append(filter).append(")");
			}
			querySql=sb.toString();
		}
		// Logged on every call, including when the cached text is reused.
		ARE.getLog().debug("Login SQL: "+querySql);
		return querySql;
	}
}
