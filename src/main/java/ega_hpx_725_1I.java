/*
 * Finishes an agent upgrade by deciding whether the JRE bundled in jre_new should replace the one
 * in jre. postInstallProcessing makes jre_new and jreupgrade.sh executable and reads the new JRE's
 * version through java -version. It then compares that version with the current JRE via
 * isValidVersion: only a strictly newer version launches jreupgrade.sh, and otherwise jre_new is
 * deleted. Process output comes back from executeCmd as readers, and the steps append lines to the
 * agent's autoupgrade log through writeToAgentAutoUpgradeLog. The helper's own class file is
 * removed at the end.
 */
import com.eg.EgConfigInfo;
import com.eg.EgDateInfo;
import com.egurkha.util.EgUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class ega_hpx_725_1I implements UpgradeHelper {
	EgUtilities   egu;  
	private String egInstallDir 				= null;
	private String egAgentAutoUpgradeOut 		= null; 
	public  static final String fileSeparator   = System.getProperty("file.separator"); 
	public boolean isNotCoruptJRE=false;
	public boolean isCurrentJRE13 = false;
	ArrayList jreErrorList = new ArrayList();
	public ega_hpx_725_1I(String install_dir){
		this.egu	= egu.createInstance();
		egInstallDir 	= install_dir;  
		// The install dir is concatenated without a separator, so it must end with one: "/opt/x/"
		// gives "/opt/x/agent/logs/autoupgrade.log".
		egAgentAutoUpgradeOut
		= egInstallDir 
		+ "agent" 
		+ fileSeparator 
		+ "logs" 
		+ fileSeparator 
		+ "autoupgrade.log";  
	}

	/**
	 * The pre-install and per-file hooks do nothing; all the work happens in
	 * postInstallProcessing.
	 */
	public void preInstallProcessing() {

	}
	
	public void filePreProcessing(String fileName){
		  
	}
	public void filePostProcessing(String fileName){
		
	}
	
		
	
	public void postInstallProcessing() {
		
   		// A true flag means the new JRE is rejected and jre_new is removed below. An exception
   		// before the flag is set leaves it false, which keeps jre_new.
   		boolean flag=false;
 		
   		try{
			  	 
   			String _Cmd_ = "chmod -R +x " + egInstallDir+"jre_new";
   			executeCommand(_Cmd_);
   			
   			 _Cmd_ = "chmod +x " + egInstallDir+"jreupgrade.sh";
		
   			executeCommand(_Cmd_);
   			// executeCommand starts processes without waiting for them, so this pause gives the
   			// chmod runs time to finish before java in jre_new is executed.
   			Thread.sleep(10000);
   			String strJreNewDirPath=egInstallDir+"jre_new";
		  	String strJreVersion=getJDKVersion(egInstallDir+"jre_new");
		  
		  	writeToAgentAutoUpgradeLog("","","postInstallProcessing -------- strJreVersion    ----- " +strJreVersion);
		  	// A null or empty version means java -version printed no "java version" line or could
		  	// not run, and that counts as an incompatible JRE.
		  	if(strJreVersion!=null && strJreVersion.length()>0){
			  	
		  		if(isValidVersion(strJreNewDirPath)){
					
					
					  	
					  	// Launched only when the new JRE is strictly newer than the one in jre;
					  	// its completion is not awaited.
					  	_Cmd_= "nohup " + egInstallDir+"jreupgrade.sh";
					  	
					  	executeCommand(_Cmd_);
					  	
					flag=false;
					  	
						
				}else{
					flag = true;
				}
	      		
		  	}else{
		  		flag=true;
		  	}
			
			
		}catch(Exception e){
		
		writeToAgentAutoUpgradeLog("","","postInstallProcessing ----------- Exception = " + e);
		}

		writeToAgentAutoUpgradeLog("","","postInstallProcessing ----------- flag = " + flag);
		if(flag){
				File jreDir=new File(egInstallDir+"jre_new");
				writeToAgentAutoUpgradeLog("","","This JRE is not compatible for this box");
				if(jreDir.exists()){
					deleteDir(jreDir);
				}
			}
		
		writeToAgentAutoUpgradeLog("","","Deleting the helper class ega_hpx_725_1I.class");
		 // The helper removes its own class file from the install dir whatever the outcome above.
		 File classFile =new File(egInstallDir+"ega_hpx_725_1I.class");
		 if(classFile.exists()){
		 	classFile.delete();
		 }
		 writeToAgentAutoUpgradeLog("","","Deleted helper class ega_hpx_725_1I.class");

	}

	
	/**
	 * Returns null if the command cannot be started, so callers must check before indexing. The
	 * Process itself is neither returned nor waited on.
	 */
	public static BufferedReader[] executeCmd(String cmd) {
		Runtime rt = Runtime.getRuntime();
		BufferedReader[] bResult = new BufferedReader[3];
		//Second element of the array is the stdout and third is the stderr
		//First stays null
		try {
			Process process = rt.exec(cmd);
			bResult[1] = new BufferedReader(new InputStreamReader(process.getInputStream()));
			bResult[2] = new BufferedReader(new InputStreamReader(process.getErrorStream()));
		} catch(Exception ioe) {
			ioe.printStackTrace();
			return null;
		} 
		return bResult;
	}
	/**
	 * Deletes depth-first so each directory is empty before its own delete. The first child that
	 * fails to delete stops the walk and returns false, leaving the remaining entries in place.
	 */
	public static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i=0; i<children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        // The directory is now empty so delete it
        return dir.delete();
    }
	/**
	 * Runs java -version from the given JRE dir and reads stderr, where that output is printed.
	 * The line starting "java version" is split on quotes, the first token is dropped and the rest
	 * are joined: java version "1.8.0_202" gives 1.8.0_202. Returns null if no such line appears
	 * or anything throws.
	 */
	public String getJDKVersion(String nJreDirPath){
		  BufferedReader[] bResult;
		  String returnValue=null;
		  try{
			  
		  String cmd = nJreDirPath 
		  		+ File.separator 
		  		+ "bin" 
		  		+ File.separator
		  		+ "java" 
		  		+ " -version";
		  writeToAgentAutoUpgradeLog("","","getJDKVersion ----cmd ------  " +cmd);
		  bResult = executeCmd (cmd);
		  BufferedReader bReader = bResult[2];
		  String str = "";
		  while ((str=bReader.readLine()) != null) {

		   if(str.startsWith("java version")){
		    String str1="";
		    StringTokenizer st=new StringTokenizer(str,"\"");
		    int d=st.countTokens();
		    writeToAgentAutoUpgradeLog("","","getJDKVersion ---- d=st.countTokens()------ d = " +d);
		    String junk=st.nextToken();
		    writeToAgentAutoUpgradeLog("","","getJDKVersion ----junk =st.nextToken(); ------  junk = " +junk);
		    for(int i=1;i<d;i++){
		    str1=str1+st.nextToken();
		    writeToAgentAutoUpgradeLog("","","getJDKVersion ----str ------  " +str1);
		    }
		    returnValue=str1;
		   }
		  }
		  bReader.close();
		  bResult[1].close();
		  }catch(Exception e){
		   returnValue=null; 
		  }
		  writeToAgentAutoUpgradeLog("","","getJDKVersion ----returnValue ------  " +returnValue);
		  return returnValue;
		 }
/**
 * Returns true only when the JRE under strJreNewDirPath is strictly newer than the one in the
 * install dir's jre.
 */
public boolean isValidVersion(String strJreNewDirPath){
		   
		   boolean returnVal=false;
		   String str="";
		   int a=-1;
		   
		   try{
			   String strOldJDKVersion=getJDKVersion(egInstallDir+"jre");
			   writeToAgentAutoUpgradeLog("","","isValidVersion ------- oldJDKVersion    ----- " +strOldJDKVersion);
			   String cmd = strJreNewDirPath 
		  		+ File.separator 
		  		+ "bin" 
		  		+ File.separator
		  		+ "java" 
		  		+ " -version";
			   writeToAgentAutoUpgradeLog("","","isValidVersion ------- cmd    ----- " +cmd);
			   
		  BufferedReader[] bResult = executeCmd (cmd);
		  BufferedReader bReader = bResult[2];
		  String strOutputLine = "";
		  while ((strOutputLine=bReader.readLine()) != null) {

		   if(strOutputLine.startsWith("java version")){
		    writeToAgentAutoUpgradeLog("","","isValidVersion -------- strOutputLine    ----- " +strOutputLine);
		    String str1="";
		    StringTokenizer st=new StringTokenizer(strOutputLine,"\"");
		    int d=st.countTokens();
		    writeToAgentAutoUpgradeLog("","","isValidVersion ---- d=st.countTokens()------ d = " +d);
		    String junk=st.nextToken();
		    writeToAgentAutoUpgradeLog("","","isValidVersion ----junk =st.nextToken(); ------  junk = " +junk);
		    for(int i=1;i<d;i++){
		    str1=str1+st.nextToken();
		    writeToAgentAutoUpgradeLog("","","isValidVersion ----str ------  " +str1);
		    }
		    str=str1;
		   }
		  }
		  bReader.close();
		  bResult[1].close();
		  a=-1;
		  writeToAgentAutoUpgradeLog("","","isValidVersion -------- newJDKVersion    ----- " +str);
			   // Both versions are split into digit runs and compared numerically from left to
			   // right, with a missing part counting as 0. For example, new 1.8.0_202 gives
			   // [1,8,0,202] and old 1.6.0_45 gives [1,6,0,45]; at index 1, 8 is compared with 6,
			   // a becomes 1 and the loop stops. Equal versions leave a at 0, so the result is
			   // false.
			   String[] strNewParts=str.split("\\D+"), strOldParts=strOldJDKVersion.split("\\D+");
			   a=0;
			   for(int i=0;a==0 && i<Math.max(strNewParts.length,strOldParts.length);i++){
				   a=Long.compare(i<strNewParts.length?Long.parseLong(strNewParts[i]):0,i<strOldParts.length?Long.parseLong(strOldParts[i]):0);
			   }
			   if(a>0){
				returnVal=true;
			   }
				   
		  		
		   }catch(Exception e){
			   // A null old version, an empty new version (parseLong on "") or a null reader array
			   // all land here and reject the new JRE.
			   returnVal=false;
		   }
		   
		   return returnVal;
		   
	   }
	   
	/**
	 * Compares the bitness that getJreInfo reports for two JRE dirs, ignoring case.
	 */
	public boolean isSameJRE(String strOldJreDirPath, String strJreNewDirPath) {
		boolean returnValue=false;
		
		String strinfo_old=getJreInfo(strOldJreDirPath);
		writeToAgentAutoUpgradeLog("","","isSameJRE ------------ strinfo_old    ----- " +strinfo_old);
		String strinfo_new=getJreInfo(strJreNewDirPath);
		writeToAgentAutoUpgradeLog("","","isSameJRE ------- strinfo_new    ----- " +strinfo_new);
		if(strinfo_old.equalsIgnoreCase(strinfo_new)){
			returnValue= true;
		}
		return returnValue;
		
	}

	public String getJreInfo(String strJDKPath) {
		
		Runtime runtime=null;
		Process process=null;
		BufferedReader bReader=null;
		// Defaults to 32bit and answers 64bit only when a stderr line starts with "Java HotSpot"
		// and contains "64-Bit". A failure to run java also yields 32bit.
		String returnValue = "32bit";
		try{
			runtime = Runtime.getRuntime(); 
			process=runtime.exec(strJDKPath + "/bin/java -version");
			
			bReader=new BufferedReader(new InputStreamReader(process.getErrorStream()));
			String strLine= null;
		
			
			while((strLine=bReader.readLine())!=null)
				
				if(strLine.startsWith("Java HotSpot") && strLine.indexOf("64-Bit")>-1){
					
					returnValue = "64bit";
					break;
				}
			
			
		} catch(Exception e) {
			returnValue = "32bit";

		}finally {
			try {
				if(bReader!=null) bReader.close();
				if(process!=null) process = null;
				if(runtime!=null) runtime = null;
			} catch(Exception ex) {

			}
		}
		
		writeToAgentAutoUpgradeLog("","","getJreInfo ------- returnValue    ----- " +returnValue);
		
		return returnValue;
	}
	
	/**
	 * Starts the command and returns at once, without reading its output or waiting for it to
	 * exit; a failure to start is only logged.
	 */
	private void executeCommand(String _Cmd_) {
		Runtime runtime=null;
		Process process=null;
		BufferedReader bReader=null;
		
		try{

			runtime =Runtime.getRuntime();

			writeToAgentAutoUpgradeLog("","","command _____________ " +_Cmd_);

			process=runtime.exec(_Cmd_);


		} catch(Exception e) {
			e.printStackTrace();

			writeToAgentAutoUpgradeLog("ERROR","ega_hpx_725_1I:executeCommand()", e.toString());

		}finally {
			try {
				if(bReader!=null) bReader.close();
				if(process!=null) process = null;
				if(runtime!=null) runtime = null;
			} catch(Exception ex) {

			}
		}
	   
	    
	  }
	
	 /**
	  * Opens the log in append mode on each call and closes it after one line, so messages
	  * accumulate across runs, and synchronized serializes calls on this instance. If the file
	  * cannot be opened, the message is dropped after a notice on stderr. Each line is the type, a
	  * space, then javaFileName and cause joined directly.
	  */
	 private synchronized void writeToAgentAutoUpgradeLog(String type, String javaFileName,String cause) {
	  	EgDateInfo ednow = new EgDateInfo();
		String time = ednow.egetDate();
		PrintWriter agAutoUpgOut;
		EgConfigInfo egci 	= new EgConfigInfo("agent");
				
		try {
			agAutoUpgOut 
			= new PrintWriter(
				new FileWriter(egAgentAutoUpgradeOut,true)
				);
		} catch (Exception e1) {
			System.err.
				println("writeToAgentAutoUpgradeLog: Cannot open log file ");  
			return;
		}
		agAutoUpgOut.
			println(new String(type+ " "+javaFileName+cause));
		agAutoUpgOut.close();
	}
	
}
