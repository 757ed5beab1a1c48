/*
 * Tests the static helpers of Operations. Mocks are chained so that RestRestletData returns an
 * AppBundle, which returns a LogManager and, in one test, a Config. This lets setHtmlStatus and
 * addExceptionToErrors reach the logger and settings without real services.
 */
package test.java;

import ch.ktn.edir.rest.AppBundle;
import ch.ktn.edir.rest.Messages;
import ch.ktn.edir.rest.RestRestletData;
import ch.ktn.edir.rest.config.Config;
import ch.ktn.edir.rest.interfaces.Status;
import ch.ktn.edir.rest.logging.LogManager;
import ch.ktn.edir.rest.operations.Operations;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import org.junit.Test;
import org.mockito.Mockito;

public class OperationsTest {

  
  @Test
  public void testSetHtmlStatus(){
    RestRestletData rd = Mockito.mock(RestRestletData.class);
    LogManager lm = Mockito.mock(LogManager.class);
    AppBundle ab = Mockito.mock(AppBundle.class);
    
    Mockito.when(ab.getLogger()).thenReturn(lm);
    Mockito.when(rd.getAppBundle()).thenReturn(ab);
    
    // The stub needs the exact text, which is built here from the message resource, the code 406
    // and the suffix.
    Mockito.when(lm.addLog(Messages.getString("RestRestlet.SetTempStatus")+" "+406+" -- Testing", 3, null)).thenReturn(true);
    
    Status oStatus = new Status();
    
    Operations.setHtmlStatus(rd, oStatus, 406, "Testing");
    
    assertNotNull(oStatus.StatusMessage);
    assertNotNull(oStatus.StatusCode);
    // setHtmlStatus is expected to copy the code and the message into the Status passed in.
    assertEquals(406,oStatus.StatusCode);
    assertEquals("Testing",oStatus.StatusMessage);
    
    // The log call must happen exactly once, at level 3 with a null third argument. The literal
    // text here includes the extra space between the prefix and the code.
    Mockito.verify(lm, Mockito.times(1)).addLog("Set Temporary Status to "+" "+406+" -- Testing", 3, null);
  }
  
  @Test
  public void testAddExceptionToErrors(){
    RestRestletData rd = Mockito.mock(RestRestletData.class);
    Status oStatus = new Status();
    LogManager lm = Mockito.mock(LogManager.class);
    AppBundle ab = Mockito.mock(AppBundle.class);
    Config conf = Mockito.mock(Config.class);
    
    Mockito.when(ab.getLogger()).thenReturn(lm);
    Mockito.when(rd.getAppBundle()).thenReturn(ab);
    Mockito.when(ab.getConf()).thenReturn(conf);
    // Stack trace attachment is switched on, so the error list is expected to grow beyond a single
    // entry.
    Mockito.when(conf.isbDoAttachStacktrace()).thenReturn(true);
    
    assertNotNull(oStatus.Errors);
    // Errors starts as an empty list, not null.
    assertEquals(new ArrayList(), oStatus.Errors);
    Operations.addExceptionToErrors(rd, oStatus, new Exception("This is my dawm exception"));
    assertNotNull(oStatus.Errors);
    assertTrue(oStatus.Errors.size()>0);
    // The size must lie between 19 and 29, which is 24 plus or minus 5, rather than match an exact
    // count.
    assertEquals((float)24,(float)oStatus.Errors.size(),(float)5);
    
  }
}
