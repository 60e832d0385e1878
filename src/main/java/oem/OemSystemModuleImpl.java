package oem;

import com.bratator.modules.oemsysteminterface.api.OEMSystemModuleInterface;

/**
 * The OEM system module of devices without vendor extensions: the interface's defaults.
 */
public class OemSystemModuleImpl implements OEMSystemModuleInterface {
}
