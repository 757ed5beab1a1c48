package ch.ktn.edir.rest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.codec.binary.Base64;

/**
 * Klasse zum verwalten der Lizenzen (Connector und Server Lizenzen sind der selben Art)
 *
 */
public class LicenseManager {

        // enthaelt die Map mit allen geladenen Lizenzen
        private HashMap< String, Asdl > Licenses = new HashMap< String, Asdl >();
 
        /**
         * Fuegt der Map von Lizenzen eine neue Lizenz hinzu
         *  
         * @param sLicName Lizenzname (unique). Entweder serverID oder config name bei lokalen Lizenzen
         * @param sLicense Serialisierte Lizenz im Base64
         */
        public void addLicense(String sLicName, String sLicense) {
                try {
                        Licenses.put(sLicName, decodeLicense(sLicense));
                } catch (Exception e) {
                        e.printStackTrace();
                }
        }
        
        /**
         * Returns a license from the stored licenses
         * @param sLicenseName name of the license
         * @return Class Asdl tof the license
         */
        public Asdl getLicense(String sLicenseName) {
                return Licenses.get(sLicenseName);
        }
        
        /**
         * Generiert eine kodierte Lizenz aus Name, Lizenzkey, gueltigkeit und ob trial oder nicht
         * @param sLicenseName name of the license
         * @param sLicenseKey the unique key for the lkicense
         * @param sValidTo date to which the license should be valid
         * @param bTrial 
         * @return the generated encoded license as String
         */
        public String createLicense(String sLicenseName, String sLicenseKey, String sValidTo, String bTrial){
                Asdl license = new Asdl();
                
                license.b = sLicenseKey;
                license.a = sLicenseName;
                license.c = sValidTo;
                license.d = bTrial;
                
                try {
                        return encodeLicense(license);
                } catch (IOException e) {
                        e.printStackTrace();
                }
                
                return "";
        }

        /**
         * Generiert eine kodierte Lizenz aus Name, Lizenzkey und gueltigkeit
         * @param sLicenseName name of the licancse
         * @param sLicenseKey the unique licancse key
         * @param sValidTo date to which the license is valid
         * @return the encoded license as String
         */
        public String createLicense(String sLicenseName, String sLicenseKey, String sValidTo){
               return  createLicense(sLicenseName, sLicenseKey, sValidTo, "");
        }
        
        /**
         * Prueft, ob die Lizenz fuer den Server serverID passend ist, und ob diese noch nicht abgelaufen ist
         * @param serverID the server id the license must belong to
         * @param lic the license to check
         * @param debug print debug output
         * @return true if ok
         */
        boolean checkLicense(String serverID, String lic, Boolean debug){
                
                Date currentDate = new Date();
                
                try {
                        Asdl license = decodeLicense(lic);
                        if (debug) System.out.println("License for: " + license.a);
                        if (debug) System.out.println("Server ID: " + license.b);
                        if (!license.b.equals(serverID)){
                                return false;
                        }else{
                                Date validityDate = null;
                                // Check for Trial Version
                                if (license.d == null || license.d.equals("")){
                                        if (debug) System.out.println("Unlimited");
                                        return true;
                                }else{ 
                                        try {
                                                validityDate = new Date(Long.parseLong(license.d));
                                        } catch (Exception e) {
                                                if (debug) System.out.println("Error parse Date");
                                                return false;
                                        }
                                        if (currentDate.getTime()<validityDate.getTime()){
                                                if (debug) System.out.println("License : " + currentDate.toString() + " - " + validityDate.toString());
                                                return true;
                                        }else{
                                                if (debug) System.out.println("License expired.");
                                                return false;
                                        }
                                }
                        }
                } catch (ClassNotFoundException e1) {
                        e1.printStackTrace();
                } catch (IOException e1) {
                        e1.printStackTrace();
                }
                return false;
        }


        
        /**
         * Dekodiert eine Lizenz (Base64 Decode)
         * 
         * @param lic Serialisierte Lizenz im Base64
     * @throws ClassNotFoundException 
     * @throws IOException 
         */
        private Asdl decodeLicense(String lic) throws ClassNotFoundException, IOException {

                byte[] decoded = Base64.decodeBase64(lic.getBytes());

                ByteArrayInputStream bais = new ByteArrayInputStream(decoded);
                ObjectInputStream ois = new ObjectInputStream(bais) {
                        @Override
                        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                                String name = desc.getName();
                                if (!Asdl.class.getName().equals(name) && !String.class.getName().equals(name)) {
                                        throw new InvalidClassException("Unexpected class in license", name);
                                }
                                return super.resolveClass(desc);
                        }
                };

                Asdl oLic = (Asdl) ois.readObject();
                ois.close();
                
                return oLic;
        }

        /**
         * Kodiert eine Lizenz (Base64 encode)
         * 
         * @param lic the license object
         * @return String of encoded license
         */
        private String encodeLicense(Asdl lic) throws IOException{
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(baos);
                oos.writeObject(lic);
                oos.close();
                
                String encoded =  new String(Base64.encodeBase64(baos.toByteArray()));
                return encoded;
        }
}
