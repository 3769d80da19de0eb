/*
 * Runs installer rules, actions and console prompts against proxies built in the test. Rules read
 * system properties and the default locale, so setUp saves three properties and the locale and
 * tearDown puts them back. Console actions take their title, prompt and target variable from proxy
 * variables and read scripted input lines; typing "back" makes them throw
 * PreviousRequestException, which expectBack requires. console must run before an action is set up
 * or run, because actions reach the proxy through the static CustomCodeConsoleAction.consoleProxy.
 */
package hob.installer.anywhere.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ixtelix.ParsePortalPath;
import com.ixtelix.uia.GetUIAChoice;
import com.ixtelix.uia.GetUIAKey;
import com.ixtelix.uia.GetUIASerial;
import com.zerog.ia.api.pub.CustomCodeConsoleAction;
import com.zerog.ia.api.pub.CustomCodeConsoleProxy;
import com.zerog.ia.api.pub.CustomCodeRule;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.NonfatalInstallException;
import com.zerog.ia.api.pub.PreviousRequestException;

import hob.iacustom.InstallError.NonFatalException;

/** The installer custom code (rules, actions, console prompts) run through the stand-in installer API. */
public class CustomCodeTest
{
   /**
    * A null value means the property was unset before the test, and tearDown clears it again
    * instead of setting it.
    */
   private final Map<String, String> saved = new HashMap<String, String>();
   private Locale locale;

   @Before public void setUp()
   {
      // These are the only properties the rule tests change.
      for (String name : new String[] { "os.arch", "os.name", "lax.nl.current.vm" })
         saved.put(name, System.getProperty(name));
      locale = Locale.getDefault();
   }

   @After public void tearDown()
   {
      for (Map.Entry<String, String> p : saved.entrySet())
         if (p.getValue() == null)
            System.clearProperty(p.getKey());
         else
            System.setProperty(p.getKey(), p.getValue());
      Locale.setDefault(locale);
   }

   /** With the property set (null: cleared), the first rule holds and the second does not. */
   private static void rules(String property, String value, CustomCodeRule holds, CustomCodeRule fails)
   {
      // A null value clears the property, as the check for a run without a bundled VM needs.
      if (value == null)
         System.clearProperty(property);
      else
         System.setProperty(property, value);
      assertTrue(holds.evaluateRule());
      assertFalse(fails.evaluateRule());
   }

   @Test public void platformRules()
   {
      rules("os.arch", "i386", new c_isx86(), new c_isamd64());
      rules("os.arch", "amd64", new c_isamd64(), new c_isx86());
      rules("os.name", "HP-UX", new c_ishpux(), new c_isfreebsd());
      rules("os.name", "FreeBSD", new c_isfreebsd(), new c_ishpux());
      rules("lax.nl.current.vm", "resource/jre/bin/java", new c_instwithvm(), new c_instwithoutvm());
      rules("lax.nl.current.vm", null, new c_instwithoutvm(), new c_instwithvm());
      // The answer depends on the host's /opt, so it is compared with File.canWrite rather than
      // with a fixed value.
      assertEquals(!new File("/opt").canWrite(), new c_nowriteaccess_opt().evaluateRule());
   }

   @Test public void languageRulesAndTheirMains()
   {
      // de_AT must count as German, so only the language decides, not the country.
      Locale.setDefault(new Locale("de", "AT"));
      assertTrue(new c_islanguage_german().evaluateRule());
      assertFalse(new c_islanguage_not_german().evaluateRule());
      Locale.setDefault(Locale.FRANCE);
      assertFalse(new c_islanguage_german().evaluateRule());
      assertTrue(new c_islanguage_not_german().evaluateRule());
      PrintStream old = System.out;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // Autoflush makes sure main's line reaches the buffer before it is read.
      System.setOut(new PrintStream(out, true));
      try
      {
         c_islanguage_not_german.main(new String[0]);
      }
      finally
      {
         // Restored in finally so a failing main leaves the real System.out in place.
         System.setOut(old);
      }
      // "fr" comes from Locale.FRANCE, set above and still the default here.
      assertEquals("c_islanguage_not_german, str_lang: fr", out.toString().trim());
   }

   @Test public void portalPathLosesItsLastTwoComponents() throws Exception
   {
      InstallerProxy proxy = new InstallerProxy();
      // Example: C:\a\b\c\d loses c and d and gives C:\a\b; C:\a has too few components and gives
      // an empty string.
      proxy.setVariable("PORTAL_DIR", "C:\\a\\b\\c\\d");
      new ParsePortalPath().install(proxy);
      assertEquals("C:\\a\\b", proxy.getVariable("USER_MAGIC_FOLDER_2"));
      proxy.setVariable("PORTAL_DIR", "C:\\a");
      new ParsePortalPath().install(proxy);
      assertEquals("", proxy.getVariable("USER_MAGIC_FOLDER_2"));
   }

   @Test(expected = NonfatalInstallException.class) public void nonFatalActionThrowsOnInstall() throws Exception
   {
      // install throws for any proxy, even one with no variables set.
      new NonFatalException().install(new InstallerProxy());
   }

   /** A console proxy on the given input, with variables as name, value pairs, set for the actions. */
   private static CustomCodeConsoleProxy console(String input, String... variables)
   {
      // The input bytes are the scripted answers, one per line; output goes to a buffer that is
      // never read.
      CustomCodeConsoleProxy proxy = new CustomCodeConsoleProxy(new ByteArrayInputStream(input.getBytes()), new PrintStream(new ByteArrayOutputStream()));
      // Variables come as name, value pairs; an odd count throws at variables[i + 1].
      for (int i = 0; i < variables.length; i += 2)
         proxy.setVariable(variables[i], variables[i + 1]);
      // Set before the caller builds an action, since actions find the proxy only through this
      // static field.
      CustomCodeConsoleAction.consoleProxy = proxy;
      return proxy;
   }

   private static void expectBack(CustomCodeConsoleAction action)
   {
      try
      {
         action.executeConsoleAction();
         // Reached only if the action returns normally instead of going back.
         fail("back was not taken");
      }
      catch (PreviousRequestException e)
      {
      }
   }

   @Test public void keyAndSerialPromptsStoreTheTypedValue() throws Exception
   {
      // Trace: the first "back" goes back with nothing stored; "K-1" goes into the variable
      // CONSOLE_VAR names and into CONSOLE_KEY; the second "back" and "S-2" then serve the serial
      // prompt.
      CustomCodeConsoleProxy proxy = console("back\nK-1\nback\nS-2\n", "CONSOLE_TITLE", "Key", "CONSOLE_PROMPT", "Key:", "CONSOLE_VAR", "USER_KEY");
      GetUIAKey key = new GetUIAKey();
      assertTrue(key.setup());
      assertEquals("Key", key.getTitle());
      expectBack(key);
      assertNull(proxy.getVariable("USER_KEY"));
      key.executeConsoleAction();
      assertEquals("K-1", proxy.getVariable("USER_KEY"));
      assertEquals("K-1", proxy.getVariable("CONSOLE_KEY"));
      // Points the serial prompt at USER_SERIAL on the same proxy and input stream.
      proxy.setVariable("CONSOLE_VAR", "USER_SERIAL");
      GetUIASerial serial = new GetUIASerial();
      expectBack(serial);
      serial.executeConsoleAction();
      assertEquals("S-2", proxy.getVariable("USER_SERIAL"));
      assertEquals("S-2", proxy.getVariable("CONSOLE_SERIAL"));
   }

   @Test public void choiceSkipsEmptyEntriesAndAsksAgainOnInvalidChoice() throws Exception
   {
      // Trace: "a,,b, c" gives three choices with the empty entry dropped; "x" is no number and
      // "4" lies beyond the three entries, so both ask again; "3" is stored; "back" then goes
      // back.
      CustomCodeConsoleProxy proxy = console("x\n4\n3\nback\n", "CONSOLE_TITLE", "Type", "CONSOLE_PROMPT", "Pick", "CONSOLE_LIST", "a,,b, c");
      GetUIAChoice choice = new GetUIAChoice();
      assertTrue(choice.setup());
      // Entries are not trimmed, so " c" keeps its leading space.
      assertEquals(Arrays.asList("a", "b", " c"), choice.choices);
      assertEquals("Type", choice.getTitle());
      choice.executeConsoleAction();
      assertEquals("3", proxy.getVariable("CONSOLE_CHOICE"));
      expectBack(choice);
   }
}
