package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void unregisteredStartEndsInTheLicenseForm() throws Exception {
		Phone.start();
		assertTrue(Phone.waitFor(SplashCanvas2.class) != null);
		LicenseForm form = (LicenseForm) Phone.waitFor(LicenseForm.class);
		assertEquals("Register", form.getTitle());
	}
}
