/* Stand-in for the host platform's data entity base: only what the plug-ins call. */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

	public abstract Object getPkValue();
}
