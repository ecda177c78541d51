// Stand-in for the eG agent auto-upgrade's UpgradeHelper interface: the hooks it calls on a helper.
public interface UpgradeHelper {
	public void preInstallProcessing();
	public void filePreProcessing(String fileName);
	public void filePostProcessing(String fileName);
	public void postInstallProcessing();
}
