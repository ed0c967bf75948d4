package valmefen.babystory.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class RegexUtilTest {

	@Test
	public void ip4TakesOctetsUpTo255AndNoEmptyOne() {
		assertTrue(RegexUtil.isMatch("ip4", "192.168.208.249"));
		assertFalse(RegexUtil.isMatch("ip4", "10..0.1"));
		assertFalse(RegexUtil.isMatch("ip4", "10.0.0.256"));
	}
}
