/*
 * Takes the apk path and the properties path as the first two arguments and runs one upload.
 */
package welrilix;

public class Main {
	public static void main(String[] args) {
		
		if (args.length < 2) {
			System.out.println("Usage: must need 2 params");
			System.exit(1);
		}
		
		String apkPath = args[0];
		String propFilePath = args[1];
		System.out.println("[*] Start AppGuard Build");
		new WelriLix.Builder(apkPath, propFilePath).build().upload();
	}
}
