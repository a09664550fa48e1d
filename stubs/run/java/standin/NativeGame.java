/*
 * Stand-in for the native game (the C++ engine and game are not in this repo): a Robolectric
 * shadow of Natives that answers its native methods and prints what the game is told. Its values
 * are made when it loads: the store's key pair (the billing stand-in signs with its private half,
 * getParam hands over the public half), the game's code for the server and the ad unit ids.
 */
package standin;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import kr.co.solvafen.jni.Natives;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Natives.class)
public class NativeGame {
	private static final SecureRandom RANDOM = new SecureRandom();
	public static final KeyPair STORE_KEYS = newKeyPair();
	public static final String CODE = "game" + Long.toUnsignedString(RANDOM.nextLong());
	private static final long AD_PUBLISHER = Math.floorMod(RANDOM.nextLong(), 10_000_000_000_000_000L);

	/** What the game was told, one line a call, oldest first. */
	public static final List<String> told = Collections.synchronizedList(new ArrayList<String>());

	public static KeyPair newKeyPair() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			return generator.generateKeyPair();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String storePublicKey() {
		return Base64.getEncoder().encodeToString(STORE_KEYS.getPublic().getEncoded());
	}

	private static void fill(byte[] buffer, String value) {
		byte[] bytes = value.getBytes();
		System.arraycopy(bytes, 0, buffer, 0, Math.min(bytes.length, buffer.length));
	}

	private static int tell(String line) {
		told.add(line);
		System.out.println("game told: " + line);
		return 0;
	}

	@Implementation
	protected static void getParam(byte[] buffer) {
		fill(buffer, storePublicKey());
	}

	@Implementation
	protected static void getParam1(byte[] buffer) {
		fill(buffer, CODE);
	}

	@Implementation
	protected static void getParam100(byte[] buffer, int value) {
		fill(buffer, String.format("ca-app-pub-%016d/%010d", AD_PUBLISHER, value));
	}

	@Implementation
	protected static void sendGoogleSignResult(int result) {
		tell("sendGoogleSignResult " + result);
	}

	@Implementation
	protected static int sendParam(int code, int value, byte[] data) {
		return tell("sendParam " + code + " " + value + (data == null ? " null" : " data"));
	}

	@Implementation
	protected static int sendParam1(String text) {
		return tell("sendParam1 " + text);
	}

	@Implementation
	protected static int sendParam2(int value) {
		return tell("sendParam2 " + value);
	}

	@Implementation
	protected static int sendParam3(int code, int value, byte[] data) {
		return tell("sendParam3 " + code + " " + value + (data == null ? " null" : " data"));
	}

	@Implementation
	protected static int sendParam4(int value) {
		return tell("sendParam4 " + value);
	}
}
