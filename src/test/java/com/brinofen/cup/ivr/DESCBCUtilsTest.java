/*
 * Checks DESCBCUtils against a known cipher text for a fixed key and a round trip back to the
 * text, and checks that a short key and a wrong key both surface as HiException.
 */
package com.brinofen.cup.ivr;

import static org.junit.Assert.assertEquals;

import com.brinofen.exception.HiException;

import org.junit.Test;

public class DESCBCUtilsTest {
	@Test
	public void encryptsAsTheServiceDoesAndDecryptsBack() throws HiException {
		assertEquals("BaiKLKxlHCYIlu6ywK2VhA==", DESCBCUtils.CBCEncrypt("MERCHANT01", "12345678"));
		assertEquals("MERCHANT01", DESCBCUtils.CBCDecrypt("BaiKLKxlHCYIlu6ywK2VhA==", "12345678"));
	}

	@Test(expected = HiException.class)
	public void refusesAKeyShorterThanEightBytes() throws HiException {
		// Seven bytes fail in DESKeySpec before any encryption.
		DESCBCUtils.CBCEncrypt("MERCHANT01", "1234567");
	}

	@Test(expected = HiException.class)
	public void refusesTextThatIsNotCipherTextUnderTheKey() throws HiException {
		DESCBCUtils.CBCDecrypt("BaiKLKxlHCYIlu6ywK2VhA==", "87654321");
	}
}
