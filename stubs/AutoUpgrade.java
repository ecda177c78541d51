// Stand-in for the eG agent's auto-upgrade (the host): creates the helper on the install folder and calls its hooks.
// Usage: java -cp target/classes AutoUpgrade /path/to/install/ [file ...]
public class AutoUpgrade {
	public static void main(String[] args) {
		UpgradeHelper helper = new ega_hpx_725_1I(args[0]);
		helper.preInstallProcessing();
		for (int i = 1; i < args.length; i++) {
			helper.filePreProcessing(args[i]);
			helper.filePostProcessing(args[i]);
		}
		helper.postInstallProcessing();
	}
}
