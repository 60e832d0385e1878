package app.oem;

import com.bratator.modules.oemsysteminterface.api.OEMPlayerModuleInterface;

/**
 * The OEM player module of devices without vendor extensions: the interface's defaults.
 */
public class OemModuleFactory implements OEMPlayerModuleInterface {
}
