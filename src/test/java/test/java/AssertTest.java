/*
 * JUnit tests that check request and response templates, LDAP name validation and escaping,
 * date-pattern expansion of index names, log manager creation, script execution and localized
 * message lookup. Each test builds its own objects or Mockito mocks. The one shared state is the
 * static instance set through LdapRest.setInstance, which each message test replaces with a mock
 * before it looks up a message.
 */
package test.java;

import ch.ktn.edir.rest.LdapRest;
import ch.ktn.edir.rest.Messages;
import ch.ktn.edir.rest.Scripter;
import ch.ktn.edir.rest.config.Config;
import ch.ktn.edir.rest.interfaces.RestRequest;
import ch.ktn.edir.rest.interfaces.RestResponse;
import ch.ktn.edir.rest.ldap.LdapHelper;
import ch.ktn.edir.rest.logging.EsHelpers;
import ch.ktn.edir.rest.logging.LogManager;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.elasticsearch.client.transport.NoNodeAvailableException;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import org.junit.Ignore;
import org.junit.Test;
import org.mockito.Mockito;

public class AssertTest {

  
  @Test
  public  void testRestRequestSearchHasSearch() {
    RestRequest rr = new RestRequest();
    // The test relies on createSearchTemplate, not the constructor, to fill oSearch.
    rr.createSearchTemplate();
    assertNotNull(rr.oSearch);
  }


  @Test
  public  void testRestRequestSearchSearchAttributeh() {
    RestRequest rr = new RestRequest();
    rr.createSearchTemplate();
    assertNotNull(rr.oSearch.SearchAttribute);
  }
  
  @Test
  public  void testRestRequestSearchHasSearchValue() {
    RestRequest rr = new RestRequest();
    rr.createSearchTemplate();
    assertNotNull(rr.oSearch.SearchValue);
  }

  @Test
  public  void testRestResponseSuccessHasStatus() {
    RestResponse rr = new RestResponse();
    rr.createSuccessTemplate();
    assertNotNull(rr.oRestStatus);
  }
  @Test
  public  void testRestResponseSuccessHasCode() {
    RestResponse rr = new RestResponse();
    rr.createSuccessTemplate();
    assertNotNull(rr.oRestStatus.StatusCode);
  }
  @Test
  public  void testRestResponseSuccessIs200() {
    RestResponse rr = new RestResponse();
    rr.createSuccessTemplate();
    // A success template is expected to carry code 200 together with the message "OK", which the
    // next test checks.
    assertEquals(rr.oRestStatus.StatusCode,200);
  }
  @Test
  public  void testRestResponseSuccessHasMessage() {
    RestResponse rr = new RestResponse();
    rr.createSuccessTemplate();
    assertEquals(rr.oRestStatus.StatusMessage,"OK");
  }

  


  @Test
  public void testIsValidAttributeName()
  {
    // A full DN, including '=' and ',' characters, is expected to be accepted as a valid attribute
    // name.
    assertTrue(LdapHelper.isValidAttributeName("uid=admin,ou=users,o=system"));
  }


  /**
   * This test is ignored, so whether a leading space is rejected is not enforced by the suite.
   */
  @Test
  @Ignore
  public void testIsValidAttributeNameWithSpaceAtStart()
  {
    assertTrue(!LdapHelper.isValidAttributeName(" uid=admin,ou=users,o=system"));
  }

  

  @Test
  public void testDnEscapesComma() {
    // Only the comma gets a backslash; '=' is left unchanged, which the next test confirms for a
    // value with no comma.
    assertEquals(LdapHelper.escapeLdapDnPart("uid=admin,where"), "uid=admin\\,where");
  }
  @Test
  public void testDnEscapesNothing() {
    assertEquals(LdapHelper.escapeLdapDnPart("uid=admin"), "uid=admin");
  }
  @Test
  public void testDnEscapesPlus() {
    assertEquals(LdapHelper.escapeLdapDnPart("uid=admin+superadmin"), "uid=admin\\+superadmin");
  }

  @Test
  public void testDnEscapesLessThan() {
    assertEquals(LdapHelper.escapeLdapDnPart("uid=admin<superadmin"), "uid=admin\\<superadmin");
  }

  
  @Test
  public void testLdapEscapeFilterValuesBackSlash() {
    // Filter values use hex escapes rather than backslash prefixes, so a single backslash becomes
    // \5c.
    assertEquals(LdapHelper.escapeLdapFilterValue("\\"), "\\5c");
  }

  
  @Test
  public void testLdapEscapeFilterValuesRoundBracketOpen() {
    assertEquals(LdapHelper.escapeLdapFilterValue("("), "\\28");
  }
  
  @Test
  public void testLdapEscapeFilterValuesRoundBracketClose() {
    assertEquals(LdapHelper.escapeLdapFilterValue(")"), "\\29");
  }

  
  @Test
  public void testLdapEscapeFilterValuesZero() {
    // The NUL character becomes \00, in the same hex form as the brackets.
    assertEquals(LdapHelper.escapeLdapFilterValue("\0"), "\\00");
  }

  
 
  @Test
  public void testLdapEscapeFilterValuesNotStar() {
    // The asterisk is not escaped, so a value containing * still acts as a wildcard once it is
    // placed in a filter.
    assertEquals(LdapHelper.escapeLdapFilterValue("*"), "*");
  }
  
  @Test
  public void testLdapEscapeFilterValuesCombined() {
    // Only the brackets are rewritten, so "test(*)" becomes "test\28*\29" and the star passes
    // through.
    assertEquals(LdapHelper.escapeLdapFilterValue("test(*)"), "test\\28*\\29");
  }

  

 
 
  
  
  @Test
  public void testIndexCreationStatic(){
    // A name without brackets comes back unchanged.
    assertEquals("test",EsHelpers.createIndexname("test"));
  }
  
  @Test
  public void testIndexCreationYearMonth(){
    Date date = new Date();
      SimpleDateFormat sdf= new SimpleDateFormat();
    sdf.applyPattern("YYYYMM");

    // The bracketed text is used as a SimpleDateFormat pattern for the current date. The expected
    // value is built with the same pattern, so "YYYY" means week year in both places.
    assertEquals("test"+sdf.format(date),EsHelpers.createIndexname("test[YYYYMM]"));
  }
  
  @Test
  public void testIndexCreationMultiPart(){
    Date date = new Date();
      SimpleDateFormat sdf= new SimpleDateFormat();
    sdf.applyPattern("YYYY-MM");
    String sYYYYMM = sdf.format(date);
    // The formatter is reused with a new pattern. Each bracketed part is expanded on its own, and
    // the literal text between the parts is kept.
    sdf.applyPattern("dd");

    assertEquals("Multi"+sYYYYMM+"PartTest"+sdf.format(date),EsHelpers.createIndexname("Multi[YYYY-MM]PartTest[dd]"));
  }
  
  @Test
  public void testCreateLogManager(){
    // Only getsConfigName is stubbed; every other Config getter returns Mockito's default of null,
    // zero or false.
    Config mc = Mockito.mock(Config.class);
    Mockito.when(mc.getsConfigName()).thenReturn("MockService");
    
    LogManager lm;
    try {
      // Either checked failure, an Elasticsearch NoNodeAvailableException or an IOException, fails
      // the test.
      lm = new LogManager(mc);
    assertNotNull(lm);
    } catch (NoNodeAvailableException | IOException e) {
      fail("Cannot Create LogManager - "+e.getMessage());
      e.printStackTrace();
    }
  }
  
  
  @Test
  public void testLogManagerInit(){
    Config mc = Mockito.mock(Config.class);
    Mockito.when(mc.getsConfigName()).thenReturn("MockService");
    
    LogManager lm;
    try {
      lm = new LogManager(mc);
      // The test passes as long as adding a level-4 entry with a null third argument throws
      // nothing.
      lm.addLog("Test Add Log Message", 4, null);
    } catch (Exception e) {
      fail(e.getMessage());
      e.printStackTrace();
    }
  }
    
    @Test
  public void testScripterStarts(){
      // The mocked LogManager lets Scripter be built without a real logging backend.
      LogManager lm = Mockito.mock(LogManager.class);
      
      Scripter s;
      try {
        s = new Scripter(lm);
        assertNotNull(s);
        // With "Test" as the first argument, the script computes result = "Test" + "test", so
        // runScript is expected to return "Testtest".
        assertEquals("Testtest",s.runScript(new String("Test"), "debug(data);result=data + 'test';", true, new String("test"), new String("test"), new String("test")));
      } catch (Exception e) {
             fail("Cannot create Scripter "+e.getMessage());
        e.printStackTrace();
      }
  }

  @Test
  public void testGetMessageEn(){
     LdapRest lrm = Mockito.mock(LdapRest.class);
    Mockito.when(lrm.getSetting("language")).thenReturn("en");
    // The mock answers "en" for the language setting, and the English text is expected for the
    // key. The next test installs a "de" mock instead.
    LdapRest.setInstance(lrm);
    
    assertEquals("Loading Admin Configs",Messages.getString("AdminRessource.LoadAdminConfig"));
  }

  @Test
  public void testGetMessageDe(){
     LdapRest lrm = Mockito.mock(LdapRest.class);
    Mockito.when(lrm.getSetting("language")).thenReturn("de");
    LdapRest.setInstance(lrm);
    
    assertEquals("Laden der Administrationskonfigurationen",Messages.getString("AdminRessource.LoadAdminConfig"));
  }

 

}
