/* Stand-in for the cn.cmbc.passguard keyboard library, which no registry serves. */
package cn.cmbc.passguard;

public interface doAction {
	void doActionFunction();
}
