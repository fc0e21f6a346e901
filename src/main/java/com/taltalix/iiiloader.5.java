package com.taltalix;
import com.taltalix.cache.ClientCache;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.Deflater;
import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class iiiloader extends JApplet 
    implements ClientCache.Host
{
    private static int OS;
    private static boolean m_bReuseSocket = false;
    private static Socket m_lastSocket = null;

    private boolean m_bSecureSocketCreated;
    private Map m_initResponse;
    private JFrame m_parent;

    private JRE m_requiredJRE;
    private JRE m_recommendedJRE;
    
    private static final NetFactory netFactory;

    private String getIiirunnerCommand(Map args) {
        String sClasspath = (String) args.get("classpath");
        System.setProperty("user.dir", getWorkingDir());

        // Build the key=value argument list, quoting entries whose value contains a space
        StringBuffer cmdBuf = new StringBuffer();
        Iterator i = args.keySet().iterator();
        while (i.hasNext()) {
            Object key = i.next();
            Object value = args.get(key);
            if (value == null)
                continue;
            String sValue = value.toString();
            boolean quote = sValue.indexOf(' ') >= 0;
            if (quote)
                cmdBuf.append('"');
            cmdBuf.append(key);
            cmdBuf.append('=');
            // Strip quotes already surrounding the value
            if (quote && sValue.startsWith("\"") && sValue.endsWith("\"")) {
                int len = sValue.length();
                sValue = len > 2 ? sValue.substring(1, len - 1) : "";
            }
            cmdBuf.append(sValue);
            if (quote)
                cmdBuf.append('"');
            if (i.hasNext())
                cmdBuf.append(' ');
        }

        StringBuffer buf = new StringBuffer();
        buf.append(getJavaCommand());
        String maxHeap = System.getProperty("lax.nl.java.option.java.heap.size.max");
        if (maxHeap != null && maxHeap.length() > 0) {
            buf.append(" -Xmx");
            buf.append(maxHeap);
        }
        buf.append(getIIIJavaProperties());
        buf.append(" -classpath ");
        buf.append(quoteIfNeeded(sClasspath));
        buf.append(" iiirunner ");
        buf.append(cmdBuf.toString());
        return buf.toString();
    }
    
    private static class JRE {
        private String version;

        private String milInstaller;
        private String viaInstaller;

        private JRE(String s) {
            int index = s.indexOf(',');
            if (index > -1) {
                version = s.substring(0, index);
                milInstaller = s.substring(index + 1);
                index = milInstaller.indexOf(',');
                if (index > -1) {
                    viaInstaller = milInstaller.substring(index + 1);
                    milInstaller = milInstaller.substring(0, index);
                } else {
                    viaInstaller = milInstaller;
                    if (viaInstaller.startsWith("mil")) {
                        viaInstaller = "via" + viaInstaller.substring(3);
                    }
                }
            } else {
                System.err.println("iiiloader:Incorrect JRE '" + s + "'");
                milInstaller = "";
                version = "";
            }
        }

        private String getInstallerFilename(boolean isVia, boolean isSierraSystem) {
            String filename = isVia ? viaInstaller : milInstaller;

            if (isSierraSystem) {
                switch (OS) {
                    case 3:
                        filename += "/Windows/VM/install.exe";
                        break;
                    case 2:
                        filename += "/MacOSX/install.zip";
                        break;
                    case 4:
                        filename += "/Solaris/VM/install.bin";
                        break;
                    case 5:
                        filename += "/HPUX/VM/install.bin";
                        break;
                    case 6:
                        filename += "/AIX/VM/install.bin";
                        break;
                    default:
                        filename += "/Linux/VM/install.bin";
                        break;
                }
            } else {
                switch (OS) {
                    case 3:
                        filename += ".exe";
                        break;
                    case 2:
                        filename += ".zip";
                        break;
                    default:
                        filename += ".bin";
                        break;
                }
            }

            return filename;
        }
    }

    //
    // JRE correctness methods
    //
    private boolean checkJRE() {
        parseJRERequirements();

        if (m_recommendedJRE != null) {
            if (usingOlderJre(m_recommendedJRE)) {
                if (confirmUpgradeJRE(m_recommendedJRE, false)) {
                    // User said yes
                    upgradeJRE(m_recommendedJRE);
                    upgradeSuccess(m_recommendedJRE);
                    exit(0);
                    return false;
                }
            } else {
                removeInstaller(m_recommendedJRE);
            }
        }

        if (m_requiredJRE != null) {
            if (usingOlderJre(m_requiredJRE)) {
                if (confirmUpgradeJRE(m_requiredJRE, true)) {
                    upgradeJRE(m_requiredJRE);
                    upgradeSuccess(m_requiredJRE);
                    exit(0);
                } else {
                    // User says no, so exit
                    doExit(null);
                }
                return false;
            } else {
                removeInstaller(m_requiredJRE);
            }
        }

        return true;
    }

    private void parseJRERequirements() {
        String sJREs = "";
        if (isSierraSystem()) {
           sJREs = m_initResponse != null ? (String)m_initResponse.get("sierra_install") : null;
           if (sJREs == null)
              sJREs = "";
        } else {
           sJREs = m_initResponse != null ? (String)m_initResponse.get("jre_requirements") : null;
           if(sJREs == null)
              sJREs = "1.3.0,milup130,viaup130";
        }
        
        if(sJREs.length() > 0)
        {
           int index = sJREs.indexOf(':');
           if(index < 0)
              m_requiredJRE = new JRE(sJREs);
           else if(index == 0)
              m_recommendedJRE = new JRE(sJREs.substring(1));
           else if(index > 0)
           {
              m_requiredJRE = new JRE(sJREs.substring(0, index));
              m_recommendedJRE = new JRE(sJREs.substring(index + 1));
           }
        }
     }
    
    private boolean usingOlderJre(JRE jre)
    {
        if(jre == null)
            return false;
        
        String sCurrentJre = System.getProperty("java.version");
        StringTokenizer stCurrentJre = new StringTokenizer(sCurrentJre, ".");
        StringTokenizer stTargetJre = new StringTokenizer(jre.version,".");
        do{
           if (!stTargetJre.hasMoreTokens())
           {
              if (stCurrentJre.hasMoreTokens())
                 return true;
              else
                 return false;
           }
           // a current version with fewer parts than the target counts as older
           if (!stCurrentJre.hasMoreTokens())
              return true;
           
           // eat '_' and '-' from the tokens since that screws up our logic
           String sTokenCurrentJre = stCurrentJre.nextToken();
           int index = sTokenCurrentJre.indexOf('_');
           if(index > -1)
              sTokenCurrentJre = sTokenCurrentJre.substring(0, index);
           index = sTokenCurrentJre.indexOf('-');
           if(index > -1)
              sTokenCurrentJre = sTokenCurrentJre.substring(0, index);
           
           int nCurrentJre = 0;
           try{nCurrentJre = Integer.parseInt(sTokenCurrentJre);}
           catch(NumberFormatException e){nCurrentJre = 0;}
           
           String sTokenTargetJre = stTargetJre.nextToken();
           int nTargetJre = 0;
           try{nTargetJre = Integer.parseInt(sTokenTargetJre);}
           catch(NumberFormatException e){nTargetJre = 0;}
           
           if(nCurrentJre < nTargetJre)
              return true;
           else if(nCurrentJre > nTargetJre)
              return false;
           
           // equal, grab next pair;
        }while(true);
    }

    private boolean confirmUpgradeJRE(JRE jre, boolean isRequired) {
        if (OS == 2) {
            JOptionPane.showMessageDialog(
                m_parent,
                "Your current Java Runtime Environment version is " +
                    System.getProperty("java.version") + "." + "\n" +
                    "The " + (isRequired ? "required" : "recommended") + " Java Runtime Environment version is " +
                    jre.version + "." + "\n" +
                    "You " + (isRequired ? "will need to" : "should") + " install Java, Version " +
                    jre.version + " using the Software" + "\n" +
                    "Update feature of System Preferences.",
                "Install Java Runtime Environment",
                JOptionPane.WARNING_MESSAGE);
            return false;
        }

        Object options[] = new Object[2];
        options[0] = (Object) UIManager.get("OptionPane.yesButtonText");
        options[1] = (Object) UIManager.get("OptionPane.noButtonText");
        
        String JRESize = "15MB";
        if( isSierraSystem())
           JRESize = "85MB";
        
        int val = JOptionPane.showOptionDialog(
            m_parent,
            "Your current Java Runtime Environment version is " + System.getProperty("java.version") + "." + "\n" +
            "The " + (isRequired ? "required" : "recommended")  + " Java Runtime " +
            "Environment version is " + jre.version + "." + "\n" +
            "The installation requires " + JRESize + " of additional hard drive" + "\n" +
            "space and will take several minutes." + "\n" +
            "Do you want to install Java Runtime Environment " + jre.version + " now?",
            "Install Java Runtime Environment",
            JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE,
            null,
            options,
            options[1]);
        
        return val == JOptionPane.YES_OPTION;
    }

    private void upgradeJRE(JRE jre) {
        // Download install executable
        String installer = jre.getInstallerFilename(isViaSystem(), isSierraSystem());
        String sURL = ""; 
        if (isSierraSystem()) {
           sURL = "http://"+getServerIP()+":"+getSierraDataPort() + installer;
           int fileName = installer.lastIndexOf("/");
           installer = installer.substring(fileName + 1);    
        } else {
           sURL = getServerJarDir() + "/" + installer;
        }
        
        File installerFile = new File(getTempDir(), installer);
        printStr("Downloading installer from: " + sURL);
        File ipFile = createServerIPFile(sURL);
        if (!downloadCachedFile(sURL, installerFile, installer)) {
            String[] message = { "Could not download " + installer + ".", "Please contact Examplecorp." };
            if (!m_parent.isVisible()) {
                m_parent.setVisible(true);
            }
            JOptionPane.showMessageDialog(m_parent, message, "Install JRE", JOptionPane.ERROR_MESSAGE);
            exit(0);
        }

        // Run install executable
        StringBuffer cmdBuf = new StringBuffer();
        try {
            switch (OS) {
                case 2:
                    cmdBuf.append("open ");
                    cmdBuf.append(installerFile.getAbsolutePath());
                    break;
                case 3:
                    if (isSierraSystem()) {
                       cmdBuf.append("cmd /C ").append(installerFile.getAbsolutePath());                  
                    } else
                       cmdBuf.append(installerFile.getAbsolutePath());
                    break;
                default:
                    cmdBuf.append("sh ");
                    cmdBuf.append(installerFile.getAbsolutePath());
                    break;
            }

            String command = cmdBuf.toString();
            printStr("Running [" + command + "]");
            Process process = Runtime.getRuntime().exec(command);
            process.waitFor();
            printStr("Done running " + command);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(
                m_parent,
                "Unable to execute " + cmdBuf.toString() + ". With error " + e.getMessage() + ". Please contact Examplecorp Systems",
                "Install JRE",
                JOptionPane.ERROR_MESSAGE);

            e.printStackTrace();
            exit(0);
        }

        // Remove install executable
        installerFile.delete();
        ipFile.delete();
    }
    
    private File createServerIPFile(String sURL) {
     File ipFile = null;
     String sBeginIp = sURL.substring("http://".length());
     StringTokenizer st = new StringTokenizer(sBeginIp, ":");
     String serverIP;
     if (st.hasMoreTokens())
        serverIP = st.nextToken();
     else
        serverIP = getServerIP();
     ipFile = new File("server_ip");
     try{
        FileOutputStream out = new FileOutputStream(ipFile);
        out.write(serverIP.getBytes());
        out.close();
      } catch (IOException e){
        printStr("IOException while creating" + ipFile.getAbsolutePath() + ":" + e);
      }
      return ipFile;
    }

    private void removeInstaller(JRE jre) {
        String installer = jre.getInstallerFilename(isViaSystem(), isSierraSystem());
        File f = new File(getTempDir(), installer);
        if (f.exists()) {
            f.delete();
        }
    }

    private void upgradeSuccess(JRE jre) {
        if (!m_parent.isVisible()) {
            m_parent.setVisible(true);
        }
        if (!isSierraSystem())
           JOptionPane.showMessageDialog(
               m_parent,
               "Please restart your application.",
               "Restart required",
               JOptionPane.INFORMATION_MESSAGE);
    }

    //
    // Server communication classes and methods
    //
    private class milsock
    {
        public Socket m_Socket;
        public BufferedWriter m_OutStream;
        public BufferedReader m_InStream;
        private String m_sRequest;
        private Map m_postArgs;

        private milsock(String sUrl, boolean canReuse)
        {
            this(sUrl, null, canReuse);
        }

        private milsock(String sUrl, Map postArgs, boolean canReuse)
        {
            this(sUrl, postArgs, canReuse, 0);
        }

        private milsock(String sUrl, Map postArgs, boolean canReuse, int soTimeout)
        {
            String sHost = parseHost(sUrl);
            int nPort = parsePort(sUrl);
            m_sRequest = parseRequest(sUrl);
            m_postArgs = postArgs;

            // Try to reuse existing connection	
            if (nPort == 0)
            {
                m_Socket = m_lastSocket;
                m_bReuseSocket = true;
            }
            else
            {
                // Open socket to specified host and port
                m_Socket = (isSecureLoginAvailable() && canReuse) ?
                    createSecureSocket(sHost, getSecureLoginPort()) :
                    createInsecureSocket(sHost, nPort);
                if (canReuse)
                {
                    m_lastSocket = m_Socket;
                    if (getLocalPort() > 0)
                        m_bReuseSocket = true;
                }
            }
            InputStream in = null;
            OutputStream out = null;
            if (m_Socket != null)
            {
                try
                {
                    if (soTimeout > 0)
                        m_Socket.setSoTimeout(soTimeout);
                    in = m_Socket.getInputStream();
                    out = m_Socket.getOutputStream();
                }
                catch (IOException e)
                {
                    printStr(e.getMessage());
                }
            }
            if (in == null)
                in = new ByteArrayInputStream(new byte[0]);
            if (out == null)
                out = new ByteArrayOutputStream();
            m_OutStream = new BufferedWriter(new OutputStreamWriter(out));
            try
            {
                m_InStream = new BufferedReader(new InputStreamReader(in, "utf8"));
            } catch (UnsupportedEncodingException e)
            {
                m_InStream = new BufferedReader(new InputStreamReader(in));
            }
        }

        private Socket createInsecureSocket(String sHost, int nPort)
        {
            System.out.println("milsock.createInsecureSocket - start");
            Socket socket = null;
            try
            {
                socket = netFactory.newSocket(sHost, nPort);
            }
            catch (UnknownHostException e)
            {
                System.err.println("Couldn't create insecure socket: " + e);
            }
            catch (IOException e)
            {
                System.err.println("Couldn't create insecure socket: " + e);
            }
            System.out.println("milsock.createInsecureSocket - end");
            return socket;
        }

        private Socket createSecureSocket(String sHost, int nPort)
        {
            System.out.println("milsock.createSecureSocket - start");
            System.out.println("createSecureSocket");
            SecureSocketCreator ssc = new SecureSocketCreator(sHost, nPort, !m_bSecureSocketCreated);
            m_bSecureSocketCreated = true;
            System.out.println("milsock.createSecureSocket - end");
            return ssc.get();
        }
        
        public void close()
        {
            try
            {
                m_InStream.close();
            }
            catch (IOException e)
            {
                printStr("IOException failed to close m_InStream");
            }

            try
            {
                m_OutStream.close();
            }
            catch (IOException e)
            {
                printStr("IOException failed to close m_OutStream");
            }
            
            if (m_Socket != null)
            {
                try
                {
                    m_Socket.close();
                }
                catch (IOException e)
                {
                    printStr("IOException failed to close m_Socket");
                }
            }
        }

        public Vector readVector()
        {
           System.out.println("milsock.readVector - start");
            // Send the request
            StringBuffer buf = new StringBuffer();
            buf.append(m_postArgs != null ? "POST " : "GET ");
            buf.append(m_sRequest);
            buf.append(" HTTP/1.0\n");
            if (m_postArgs == null)
            {
                buf.append('\n');
            }
            else
            {
                StringBuffer postBuf = new StringBuffer();
                postBuf.append("begin=\n");
                Set keys = m_postArgs.keySet();
                for (Iterator i = keys.iterator(); i.hasNext(); )
                {
                    Object key = i.next();
                    postBuf.append(key);
                    postBuf.append('=');
                    postBuf.append(m_postArgs.get(key));
                    postBuf.append('\n');
                }
                postBuf.append("end=\n");

                if (isCompressionAvailable())
                {
                	System.out.println("milsock.readVector compress request - start");
                    String sCompressed = compress(postBuf.toString());
                    postBuf = new StringBuffer();
                    postBuf.append("begin=\n");
                    postBuf.append("key=");
                    postBuf.append(sCompressed);
                    postBuf.append("\nend=\n");
                    System.out.println("milsock.readVector compress request - start");
                }
                
                buf.append("Content-length: "+postBuf.length()+"\n\n");
                buf.append(postBuf.toString());
            }
            String sSendString = buf.toString();
            if (PutRaw(sSendString) < 0)
            {
                printStr("Socket Error trying to PUT request: " + sSendString);
                return null;
            }
            Vector v = new Vector();

            while(true)
            {
                String sRecvString;
                try
                {
                    sRecvString = GetRaw();
                }
                catch (IOException e)
                {
                    printStr("urlsock::sendURL SOCKETGETERROR " + e.getMessage());
                    break;
                }
                if (sRecvString == null || sRecvString.equals("</HTML>"))
                    break;
                // Check for chunked response from proxy, call GetRaw again to discard length, break out of loop if not ready,
                // This assumes the response data has not reached its end
                if (sRecvString.equals("end="))
                {
                    boolean bDone = false;
                    try
                    {
                       GetRaw();
                       
                       if (m_InStream.ready())
                       {
                        // Continue
                       }
                       else 
                        bDone = true;
                    }
                    catch (IOException e)
                    {
                       bDone = true;
                    }
                    if (bDone)
                       break;
                    continue;
                }
                v.addElement(sRecvString);
            }
            System.out.println("milsock.readVector - end - read vector size " + v.size());
            return v;
        }
        
        public Hashtable send()
        {
           System.out.println("milsock.send - start");
            Vector v = readVector();
            if (v == null)
                return null;
            Hashtable ht = new Hashtable();
            for(int i = 0; i < v.size(); i++)
            {
                String sIn = (String) v.elementAt(i);
                int nIndex = sIn.indexOf('=');
                if(nIndex >= 0)
                {
                    String sKey = sIn.substring(0, nIndex);
                    String sValue = sIn.substring(nIndex + 1);
                    // Array
                    if(sValue.equals("__listbegin__"))
                    {
                        i++;
                        Vector list = new Vector();
                        boolean bListEnded = false;
                        while(i < v.size())
                        {
                            sValue = (String) v.elementAt(i++);
                            if(sValue.equals("__listend__"))
                            {
                                bListEnded = true;
                                break;
                            }
                            list.add(sValue);
                        }
                        // An unterminated list is dropped
                        if (bListEnded)
                            ht.put(sKey, list.toArray());
                    }
                    else
                        ht.put(sKey, sValue);
                }
            }
            System.out.println("milsock.send - end");
            return ht;
        }

        private int PutRaw(String sData)
        {
        	System.out.println("milsock.PutRaw - start");
            byte[] byData = new byte[sData.length() + 1];
            sData.getBytes(0, sData.length(), byData, 0);
            try
            {
                m_OutStream.write(sData);
                m_OutStream.flush();
            } catch (IOException e) {
                printStr(e.getMessage());
                return -1;
            }
            System.out.println("milsock.PutRaw - end - read " + byData.length + " bytes");
            return byData.length;
        }
        
        private String GetRaw() throws IOException
        {
            return m_InStream.readLine();
        }
        
        // Deflates the UTF-8 bytes and hex-encodes them behind an 8-digit hex length of the raw data
        private String compress(String sIn)
        {
            byte rawBuf[];
            try
            {
                rawBuf = sIn.getBytes("UTF8");
            } catch (UnsupportedEncodingException e)
            {
                return "";
            }
            Deflater deflater = new Deflater();
            deflater.setInput(rawBuf, 0, rawBuf.length);
            deflater.finish();
            byte comprBuf[] = new byte[2 * rawBuf.length];
            int cnt = 0;
            while (!deflater.finished())
            {
                int n = deflater.deflate(comprBuf, cnt, comprBuf.length - cnt);
                if (n > 0)
                {
                    cnt += n;
                    if (cnt + 1 >= comprBuf.length)
                    {
                        byte tmp[] = new byte[Math.max(comprBuf.length << 1, cnt + 1)];
                        System.arraycopy(comprBuf, 0, tmp, 0, cnt);
                        comprBuf = tmp;
                    }
                }
            }

            deflater.end();
            char hexBuf[] = new char[2 * cnt + 8];
            String s = Integer.toHexString(rawBuf.length).toUpperCase();
            int len = s.length();
            int i = 0;
            for (i = 0; i < 8; i++)
            {
                hexBuf[7 - i] = len > i ? s.charAt(len - i - 1) : '0';
            }

            int j = 8;
            for (i = 0; i < cnt; i++)
            {
                String sHex = Integer.toHexString(comprBuf[i]).toUpperCase();
                if (sHex.length() == 1)
                {
                    hexBuf[j++] = '0';
                    hexBuf[j++] = sHex.charAt(sHex.length() - 1);
                }
                else
                {
                    hexBuf[j++] = sHex.charAt(sHex.length() - 2);
                    hexBuf[j++] = sHex.charAt(sHex.length() - 1);
                }
            }

            return new String(hexBuf);
        }
    }

   private static class AppletStubImpl implements AppletStub
    {
        private Applet im_applet;
        private Map im_params;

        private AppletStubImpl(Applet applet, Map params)
        {
            im_applet = applet;
            im_params = params;
        }

        public void appletResize(int width, int height)
        {
            im_applet.resize(width, height);
        }

        public AppletContext getAppletContext()
        {
            return im_applet.getAppletContext();
        }

        public URL getCodeBase()
        {
            return im_applet.getCodeBase();
        }

        public URL getDocumentBase()
        {
            return im_applet.getDocumentBase();
        }

        public String getParameter(String name)
        {
            return (String)im_params.get(name);
        }

        public boolean isActive()
        {
            return im_applet.isActive();
        }
    }
}
