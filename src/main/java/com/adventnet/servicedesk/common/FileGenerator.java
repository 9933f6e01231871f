/*
 * Guards and performs a byte-for-byte copy from one path to another. copyFile first asks
 * isAllowedPathForCopyFile to resolve both paths to canonical form and match them against two
 * fixed files under the server home and, in one deployment mode, a directory under the root dir. A
 * refused copy is only logged. An allowed copy streams the source into the destination in
 * 1024-byte chunks, and any failure is printed and rethrown after the finally step has run
 * clearResources.
 */
package com.adventnet.servicedesk.common;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Copies files only between a few fixed locations. The streams are fields of the one shared
 * instance, so copyFile, one copy at a time, opens them and clearResources closes them.
 */
public class FileGenerator {
    /**
     * Size of both the BufferedInputStream's internal buffer and the read array in copyFile; each
     * loop pass moves at most this many bytes.
     */
    private int bufLength = 1024;
    private FileOutputStream fos = null;
    private BufferedOutputStream bos = null;
    private FileInputStream fis = null;
    private BufferedInputStream bis = null;
    private ByteArrayOutputStream bas = null;
    private FileInputStream is = null;
    private FileWriter fw = null;
    private InputStream fstr = null;
    private BufferedReader str = null;
    private File fileToBeRead = null;
    private File fileObj = null;
    private static FileGenerator fileGenerator = null;
    private static Logger logger = Logger.getLogger(FileGenerator.class.getName());

    /**
     * Synchronized on the class so two concurrent first calls cannot each create an instance with
     * its own stream fields.
     */
    public static synchronized FileGenerator getInstance(){
    	if(fileGenerator == null){
    		fileGenerator = new FileGenerator();
    	}
    	return fileGenerator;
    }

    /**
     * Runs from copyFile's finally block, so it follows every copy attempt that passed the path
     * check, whether the copy finished or threw.
     */
    public void clearResources(){
    	if(fileObj != null){
    		fileObj = null;
    	}
    	if(fileToBeRead != null){
    		fileToBeRead = null;
    	}
    	try{
    		if(str != null){
    			str.close();
    		}
    		if(fstr != null){
    			fstr.close();
    		}
    		if(fw != null){
    			fw.close();
    		}
    		if(is != null){
    			is.close();
    		}
    		if(bas != null){
    			bas.close();
    		}
    		if(bis != null){
    			bis.close();
    		}
    		if(fis != null){
    			fis.close();
    		}
    		if(fos != null){
    			fos.close();
    		}
    		if(bos != null){
    			 bos.close();
    		}
    	}catch(IOException ex){
    		System.out.println("IOException while clearin resources ");
    		ex.printStackTrace();
    	}
    }

    /**
     * True only if every path, once made canonical, starts with an allowed location. A null or
     * empty argument gives false, and so does a single path outside those locations or one that
     * cannot be resolved.
     */
    private boolean isAllowedPathForCopyFile(String... path) {
        boolean isValid = false;
        if (path != null && path.length > 0) {
            try {
                // The server home is made canonical so the prefixes built from it have the same
                // form as the canonical argument paths compared below.
                String attachmentPathHome = new File(ServiceDeskUtil.getInstance().getServerHomeDir()).getCanonicalPath();
                String licenseFromPath = attachmentPathHome + File.separator +"lib"+ File.separator +"AdventNetLicense.xml";
                String licenseToPath = attachmentPathHome + File.separator +"licenses"+ File.separator+"expiredlicense" + File.separator + "ExpiredLicense.xml";
                Boolean updatePhantom = ServiceDeskUtil.getInstance().isUserContainsRole("CreateChanges");
                String phantom_location = null;
                // The third allowed location exists only in this mode; its last folder name
                // depends on whether os.name contains "win", ignoring case.
                if(ServiceDeskUtil.isMSPOrSCP())
                {
                    phantom_location = SDDataManager.getInstance().getRootDir()+"lib"+File.separator+"phantomjs"+File.separator;
                    phantom_location += System.getProperty("os.name").toLowerCase().contains("win")?"winphantomjs":"linphantomjs";
                    phantom_location = phantom_location + File.separator;
                    phantom_location = new File(phantom_location).getCanonicalPath();
                }
                for (String pth : path) {
                    // Canonical form resolves ".." segments and links, so each path is compared by
                    // where it actually points rather than by its text.
                    pth = new File(pth).getCanonicalPath();
                    if (pth.startsWith(licenseFromPath) || pth.startsWith(licenseToPath) || (ServiceDeskUtil.isMSPOrSCP() && phantom_location!=null && pth.startsWith(phantom_location))) {
                        isValid = true;
                    } else {
                        // One path outside every allowed prefix refuses the whole call, even if
                        // the other path passed.
                        return false;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                isValid = false;
            }
        }
        return isValid;
    }

    public synchronized void copyFile(String fromloc, String toloc) throws Exception{
    	System.out.println("fromloc "+fromloc);
    	System.out.println("toloc "+toloc);
        // A refused copy returns normally without an exception, so apart from the log the caller
        // sees the same outcome as a success.
        if (!isAllowedPathForCopyFile(fromloc, toloc)) {
            logger.log(Level.INFO,"fromloc : {0}  toloc : {1}",new Object[]{fromloc, toloc});
            logger.log(Level.INFO, "Either fromloc or toloc is invalid. So, filecopy not allowed");
            return;
        }
    	int c=0;
    	int br=0;
    	try{
    		// The source opens before the destination is created or truncated, so a missing source
    		// leaves the target as it was.
    		fis = new FileInputStream(fromloc);
    		// Creating this stream truncates an existing destination or creates a new file.
    		fos = new FileOutputStream(toloc);
    		bis = new BufferedInputStream(fis,bufLength);		
    		byte[] bufr = new byte[bufLength];

    		// read returns -1 only at end of file; each pass writes exactly the c bytes it read,
    		// so a short final chunk is not padded.
    		while((c = bis.read(bufr,0,bufLength)) != -1){
    			fos.write(bufr,0,c);
                		br += c;
    		}
    		fos.close();
    		bis.close();
    		fis.close();
    		System.out.println("Copied File Successfully");
    	}catch(Exception e){
    		System.out.println("Error in copying file ");
    		e.printStackTrace();
    		// Rethrown after printing; finally still runs clearResources before the exception
    		// reaches the caller.
    		throw e;
    	}finally{
    		clearResources();
    	}
    }
}
