import com.gd.magic.util.StringUtil;

public class Test {
    public static void main(String[] args) throws Throwable {
        
        // Turns the hex text into raw bytes, then prints them decoded as GBK.
        byte[] byteArray = StringUtil.hexStrToBytes("d6d0cec4b2e2cad4");
        
        System.out.println(new String(byteArray, "GBK"));
    }
}
