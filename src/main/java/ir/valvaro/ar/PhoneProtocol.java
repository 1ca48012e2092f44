/*
 * Defines the packets exchanged between phones on a local network. An 8-digit code is stretched
 * with PBKDF2 into a key, and two 16-byte values are combined under that key into a session key.
 * Each packet carries a 6-byte header, a fixed-length body per type and a 16-byte truncated
 * HMAC-SHA256 tag. type checks framing only, decode also verifies the tag, and rejection reads
 * REJECT packets. Helpers parse and restrict local IPv4 addresses and compare 32-bit wrapping
 * counters.
 */
package ir.valvaro.ar;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class PhoneProtocol {
    public static final int PORT=38742,HELLO=1,WELCOME=2,FRAME=3,ACK=4,BYE=5,REJECT=6,WRONG_CODE=1,BUSY=2;
    /**
     * Body length for each packet type, indexed by type, e.g. FRAME is 26. Index 0 is unused, so
     * type 0 always means invalid.
     */
    private static final int[] LENGTH={0,16,32,26,36,0,17};
    public static byte[] random(int length){byte[] value=new byte[length];new SecureRandom().nextBytes(value);return value;}
    /**
     * Zero-padded to eight digits, e.g. 42 becomes 00000042.
     */
    public static String newCode(){return String.format(Locale.US,"%08d",new SecureRandom().nextInt(100_000_000));}
    /**
     * Each Unicode decimal digit, such as an Arabic-Indic one, becomes its ASCII digit. Other
     * characters pass through unchanged, so later pattern checks can reject them.
     */
    public static String digits(String value){StringBuilder out=new StringBuilder();for(char c:value.trim().toCharArray()){int d=Character.digit(c,10);out.append(d>=0?(char)('0'+d):c);}return out.toString();}
    public static byte[] codeKey(String value){String code=digits(value);if(!code.matches("[0-9]{8}"))throw new IllegalArgumentException("کد اتصال باید ۸ رقم باشد.");return stretch(code,"AisaCowboys1:");}
    /**
     * An 8-digit code is too small to key an HMAC itself: PBKDF2 makes each offline guess at it
     * cost 600,000 HMACs.
     */
    static byte[] stretch(String code,String salt){try{return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(code.toCharArray(),salt.getBytes(StandardCharsets.UTF_8),600_000,256)).getEncoded();}catch(GeneralSecurityException e){throw new IllegalStateException(e);}}
    public static byte[] mac(byte[] key,byte[] value){try{Mac mac=Mac.getInstance("HmacSHA256");mac.init(new SecretKeySpec(key,"HmacSHA256"));return mac.doFinal(value);}catch(GeneralSecurityException e){throw new IllegalStateException(e);}}
    /**
     * Only the first 16 bytes of each input are used, and an input shorter than 16 makes arraycopy
     * throw. The result is the full 32-byte HMAC of hi followed by bye.
     */
    public static byte[] sessionKey(byte[] key,byte[] hi,byte[] bye){byte[] value=new byte[32];System.arraycopy(hi,0,value,0,16);System.arraycopy(bye,0,value,16,16);return mac(key,value);}
    /**
     * Layout is C, O, W, B, version 1, type, body, then the first 16 bytes of the HMAC over
     * everything before it; a FRAME packet is 6+26+16 = 48 bytes.
     */
    public static byte[] encode(int type,byte[] body,byte[] key){if(type<1||type>=LENGTH.length||body.length!=LENGTH[type])throw new IllegalArgumentException("Packet length");byte[] out=new byte[6+body.length+16];out[0]='C';out[1]='O';out[2]='W';out[3]='B';out[4]=1;out[5]=(byte)type;System.arraycopy(body,0,out,6,body.length);System.arraycopy(mac(key,Arrays.copyOf(out,out.length-16)),0,out,out.length-16,16);return out;}
    /**
     * Returns 0 for any packet that fails framing; 22 bytes is the size of an empty-body packet.
     * The tag is not checked here.
     */
    public static int type(byte[] packet){if(packet==null||packet.length<22||packet[0]!='C'||packet[1]!='O'||packet[2]!='W'||packet[3]!='B'||packet[4]!=1)return 0;int type=packet[5]&255;return type<1||type>=LENGTH.length||packet.length!=6+LENGTH[type]+16?0:type;}
    /**
     * Returns 1 for a REJECT that echoes nonce with reason WRONG_CODE, without checking the tag.
     * It returns 2 for BUSY only if the tag verifies under key, and 0 otherwise.
     */
    public static int rejection(byte[] packet,byte[] nonce,byte[] key){if(type(packet)!=REJECT||!Arrays.equals(nonce,Arrays.copyOfRange(packet,6,22)))return 0;int reason=packet[22]&255;return reason==WRONG_CODE?1:reason==BUSY&&decode(packet,REJECT,key)!=null?2:0;}
    /**
     * Compares the top prefix bits byte by byte; e.g. prefix 20 gives masks FF, FF, F0 and 00.
     * Non-IPv4 addresses or prefixes outside 1..32 give false.
     */
    public static boolean sameSubnet(InetAddress a,InetAddress b,int prefix){byte[] x=a.getAddress(),y=b.getAddress();if(x.length!=4||y.length!=4||prefix<1||prefix>32)return false;for(int i=0;i<4;i++){int bits=Math.min(8,Math.max(0,prefix-i*8));int mask=0xFF&(255<<(8-bits));if((x[i]&mask)!=(y[i]&mask))return false;}return true;}
    /**
     * Returns the body only when the type matches and the recomputed 16-byte tag equals the
     * packet's. A null key or any mismatch gives null.
     */
    public static byte[] decode(byte[] packet,int expected,byte[] key){if(key==null||type(packet)!=expected)return null;byte[] part=Arrays.copyOf(packet,packet.length-16),tag=Arrays.copyOf(mac(key,part),16);return MessageDigest.isEqual(tag,Arrays.copyOfRange(packet,packet.length-16,packet.length))?Arrays.copyOfRange(packet,6,packet.length-16):null;}
    /**
     * Wraparound comparison of 32-bit counters: value is newer when it is 1 to 2^31-1 steps ahead
     * of latest modulo 2^32. For example, value 1 against latest 0xFFFFFFFF gives delta 2, which
     * is true, while equal values give false.
     */
    public static boolean newer(long value,long latest){long delta=(value-latest)&0xFFFF_FFFFL;return delta>0&&delta<0x8000_0000L;}
    /**
     * Body fields are read and written little-endian through this wrapper.
     */
    public static ByteBuffer buffer(byte[] value){return ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);}
    /**
     * After digit normalisation, accepts only dotted-quad text with each part at most 255 that
     * forms a local address. Every failure becomes an IllegalArgumentException carrying a
     * user-facing message.
     */
    public static InetAddress localAddress(String value){String text=digits(value);if(!text.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}"))throw new IllegalArgumentException("آدرس گوشی بازی را مانند 192.168.1.5 وارد کن.");byte[] raw=new byte[4];String[] parts=text.split("\\.");for(int i=0;i<4;i++){int n=Integer.parseInt(parts[i]);if(n>255)throw new IllegalArgumentException("آدرس معتبر نیست.");raw[i]=(byte)n;}try{InetAddress address=InetAddress.getByAddress(raw);if(!isLocal(address))throw new IllegalArgumentException("\u0641\u0642\u0637 \u0622\u062f\u0631\u0633 \u0634\u0628\u06a9\u0647\u0654 \u0645\u062d\u0644\u06cc \u0642\u0627\u0628\u0644 \u0627\u062a\u0635\u0627\u0644 \u0627\u0633\u062a.");return address;}catch(UnknownHostException e){throw new IllegalArgumentException("آدرس معتبر نیست.");}}
    /**
     * Accepts IPv4 only, passing the private 10/8, 172.16/12 and 192.168/16 ranges, loopback and
     * 169.254/16 link-local.
     */
    public static boolean isLocal(InetAddress address){return address instanceof Inet4Address&&(address.isSiteLocalAddress()||address.isLoopbackAddress()||address.isLinkLocalAddress())&&!address.isMulticastAddress()&&!address.isAnyLocalAddress();}
}
