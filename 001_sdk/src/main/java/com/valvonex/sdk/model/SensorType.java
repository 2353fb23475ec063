/*
 * Enumerates the data kinds the SDK reads, each with a string ID and, for raw Android sensors, the
 * platform sensor type code. Static lookups map a hardware code, a CPU info key or a memory info
 * key back to a constant by scanning values() on a miss and caching each hit in a concurrent map.
 * Misses are not cached, so an unknown key or code is scanned again on every call.
 * findTriggerSensors filters on the trigger flag set by the three-argument constructor.
 */
package com.valvonex.sdk.model;

import android.hardware.Sensor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Represents a type of sensor readable by the SDK, with a string ID */
public enum SensorType {

  /**
   * Constants built from Sensor.TYPE_* codes are the only ones findByHardwareId can return.
   */
  ACCELEROMETER("accelerometer", Sensor.TYPE_ACCELEROMETER),
  MAGNETIC_FIELD("magnetic_field", Sensor.TYPE_MAGNETIC_FIELD),
  GYROSCOPE("gyroscope", Sensor.TYPE_GYROSCOPE),
  LIGHT("light", Sensor.TYPE_LIGHT),
  PRESSURE("pressure", Sensor.TYPE_PRESSURE),
  PROXIMITY("proximity", Sensor.TYPE_PROXIMITY),
  GRAVITY("gravity", Sensor.TYPE_GRAVITY),
  LINEAR_ACCELERATION("linear_acceleration", Sensor.TYPE_LINEAR_ACCELERATION),
  ROTATION_VECTOR("rotation_vector", Sensor.TYPE_ROTATION_VECTOR),
  RELATIVE_HUMIDITY("relative_humidity", Sensor.TYPE_RELATIVE_HUMIDITY),
  AMBIENT_TEMPERATURE("ambient_temperature", Sensor.TYPE_AMBIENT_TEMPERATURE),
  MAGNETIC_FIELD_UNCALIBRATED("magnetic_field_uncalibrated", Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED),
  GAME_ROTATION_VECTOR("game_rotation_vector", Sensor.TYPE_GAME_ROTATION_VECTOR),
  GYROSCOPE_UNCALIBRATED("gyroscope_uncalibrated", Sensor.TYPE_GYROSCOPE_UNCALIBRATED),
  /**
   * The only constant built with the trigger flag set, so findTriggerSensors returns just this
   * one.
   */
  SIGNIFICANT_MOTION("significant_motion", Sensor.TYPE_SIGNIFICANT_MOTION, true),
  GEOMAGNETIC_ROTATION_VECTOR("geomagnetic_rotation_vector", Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR),

  POSE_6DOF("pose_6dof", Sensor.TYPE_POSE_6DOF),
  STATIONARY_DETECT("stationary_detect", Sensor.TYPE_STATIONARY_DETECT),
  MOTION_DETECT("motion_detect", Sensor.TYPE_MOTION_DETECT),

  LOW_LATENCY_OFFBODY_DETECT("low_latency_offbody_detect", Sensor.TYPE_LOW_LATENCY_OFFBODY_DETECT),

  ACCELEROMETER_UNCALIBRATED("accelerometer_uncalibrated", Sensor.TYPE_ACCELEROMETER_UNCALIBRATED),

  /**
   * Constants from here on have no hardware ID, so they are reachable only through the ID lookups
   * or directly.
   */
  CALCULATED_ALTITUDE("calculated_altitude"),
  CALCULATED_ANGLE_CHANGE("calculated_angle_change"),
  CALCULATED_INCLINATION("calculated_inclination"),
  CALCULATED_ORIENTATION("calculated_orientation"),
  CALCULATED_ROTATION_MATRIX_FROM_VECTOR("calculated_rotation_matrix_from_vector"),
  CALCULATED_ROTATION_MATRIX_I("calculated_rotation_matrix_i"),
  CALCULATED_ROTATION_MATRIX_R("calculated_rotation_matrix_r"),
  CALCULATED_QUATERNION("calculated_quaternion"),

  LOCATION_ACCURACY("location_accuracy"),
  LOCATION_ALTITUDE("location_altitude"),
  LOCATION_BEARING("location_bearing"),

  LOCATION_BEARING_ACCURACY_DEGREES("location_bearing_accuracy_degrees"),

  LOCATION_ELAPSED_REALTIME_NANOS("location_elapsed_realtime_nanos"),

  LOCATION_ELAPSED_REALTIME_UNCERTAINTY_NANOS("location_elapsed_realtime_uncertainty_nanos"),

  LOCATION_LATITUDE("location_latitude"),
  LOCATION_LONGITUDE("location_longitude"),
  LOCATION_PROVIDER("location_provider"),
  LOCATION_SPEED("location_speed"),

  LOCATION_SPEED_ACCURACY_METERS_PER_SEC("location_speed_accuracy_meters_per_second"),

  LOCATION_VERTICAL_ACCURACY_METERS("location_vertical_accuracy_meters"),

  APP_LIST("app_list"),

  BUILD_BOARD("build_board"),
  BUILD_BOOTLOADER("build_bootloader"),
  BUILD_BRAND("build_brand"),
  BUILD_DEVICE("build_device"),
  BUILD_DISPLAY("build_display"),
  BUILD_FINGERPRINT("build_fingerprint"),
  BUILD_FINGERPRINT_PARTITIONS("build_fingerprint_partitions"),
  BUILD_RADIO_VERSION("build_radio_version"),
  BUILD_HARDWARE("build_hardware"),
  BUILD_HOST("build_host"),
  BUILD_ID("build_id"),
  BUILD_MANUFACTURER("build_manufacturer"),
  BUILD_MODEL("build_model"),
  BUILD_PRODUCT("build_product"),
  BUILD_SUPPORTED_32_BIT_ABIS("build_supported_32_bit_abis"),
  BUILD_SUPPORTED_64_BIT_ABIS("build_supported_64_bit_abis"),
  BUILD_SUPPORTED_ABIS("build_supported_abis"),
  BUILD_TAGS("build_tags"),
  BUILD_TIME("build_time"),
  BUILD_TYPE("build_type"),
  BUILD_USER("build_user"),

  BUILD_VERSION_BASE_OS("build_version_base_os"),
  BUILD_VERSION_CODENAME("build_version_codename"),
  BUILD_VERSION_INCREMENTAL("build_version_incremental"),
  BUILD_VERSION_PREVIEW_SDK_INT("build_version_preview_sdk_int"),
  BUILD_VERSION_RELEASE("build_version_release"),
  BUILD_VERSION_RELEASE_OR_CODENAME("build_version_or_codename"),
  BUILD_VERSION_SDK_INT("build_version_sdk_int"),
  BUILD_VERSION_SECURITY_PATCH("build_version_security_patch"),

  /**
   * CPU IDs are lowercase with a "cpu_" prefix, matching the form findCpuSensorTypeByKey
   * normalizes keys to.
   */
  CPU_PROCESSOR("cpu_processor"),
  CPU_FEATURES("cpu_features"),
  CPU_IMPLEMENTER("cpu_implementer"),
  CPU_ARCHITECTURE("cpu_architecture"),
  CPU_VARIANT("cpu_variant"),
  CPU_PART("cpu_part"),
  CPU_REVISION("cpu_revision"),

  /**
   * Memory IDs keep the key's original case and punctuation because findMemSensorTypeByKey only
   * prepends "mem_": for example, "Active(anon)" maps to mem_Active(anon).
   */
  MEM_TOTAL("mem_MemTotal"),
  MEM_FREE("mem_MemFree"),
  MEM_AVAILABLE("mem_MemAvailable"),
  MEM_BUFFERS("mem_Buffers"),
  MEM_CACHED("mem_Cached"),
  MEM_SWAP_CACHED("mem_SwapCached"),
  MEM_ACTIVE("mem_Active"),
  MEM_INACTIVE("mem_Inactive"),
  MEM_ACTIVE_ANON("mem_Active(anon)"),
  MEM_INACTIVE_ANON("mem_Inactive(anon)"),
  MEM_ACTIVE_FILE("mem_Active(file)"),
  MEM_INACTIVE_FILE("mem_Inactive(file)"),
  MEM_UNEVICTABLE("mem_Unevictable"),
  MEM_MLOCKED("mem_Mlocked"),
  MEM_SWAP_TOTAL("mem_SwapTotal"),
  MEM_SWAP_FREE("mem_SwapFree"),
  MEM_DIRTY("mem_Dirty"),
  MEM_WRITEBACK("mem_Writeback"),
  MEM_ANON_PAGES("mem_AnonPages"),
  MEM_MAPPED("mem_Mapped"),
  MEM_SHMEM("mem_Shmem"),
  MEM_SLAB("mem_Slab"),
  /**
   * Memory lookups match on the ID string, not the constant name, so this constant answers to the
   * key "SReclaimable".
   */
  MEM_K_S_RECLAIMABLE("mem_SReclaimable"),
  MEM_S_UNRECLAIM("mem_SUnreclaim"),
  MEM_K_KERNEL_STACK("mem_KernelStack"),
  MEM_K_PAGE_TABLES("mem_PageTables"),
  MEM_NFS_UNSTABLE("mem_NFS_Unstable"),
  MEM_BOUNCE("mem_Bounce"),
  MEM_WRITEBACK_TMP("mem_WritebackTmp"),
  MEM_COMMIT_LIMNIT("mem_CommitLimit"),
  MEM_COMMITTED_AS("mem_Committed_AS"),
  MEM_VMALLOC_TOTAL("mem_VmallocTotal"),
  MEM_VMALLOC_USED("mem_VmallocUsed"),
  MEM_VMALLOC_CHUNK("mem_VmallocChunk"),

  NETWORK_MAC_ADDRESS("network_mac_address");

  /**
   * Lookup key for findById; IDs are meant to be unique, since the scan returns the first match.
   */
  private String id;
  private Integer hardwareId; // only used for raw android sensor types
  /**
   * Set only through the three-argument constructor; the other constructors pass false.
   */
  private boolean isTriggerSensor;

  /**
   * Caches filled lazily on first hit; ConcurrentHashMap lets lookups from several threads fill
   * them without extra locking.
   */
  private static Map<Integer, SensorType> hardwareIdLookupMap = new ConcurrentHashMap<>();
  private static Map<String, SensorType> idLookupMap = new ConcurrentHashMap<>();

  SensorType(String id, Integer hardwareId, boolean isTriggerSensor) {
    this.id = id;
    this.hardwareId = hardwareId;
    this.isTriggerSensor = isTriggerSensor;
  }

  SensorType(String id, Integer hardwareId) {
    this(id, hardwareId, false);
  }

  SensorType(String id) {
    this(id, null);
  }

  public String getId() {
    return id;
  }

  public Integer getHardwareId() {
    return hardwareId;
  }

  public boolean isTriggerSensor() {
    return isTriggerSensor;
  }

  /**
   * @param type The Android sensor type code
   * @return The SensorType enum matching that code, null if none
   */
  public static SensorType findByHardwareId(int type) {
    SensorType result = hardwareIdLookupMap.get(type);
    if (result != null) {
      return result;
    }

    // Linear scan in declaration order; the first constant whose hardware ID equals the code wins
    // and is cached.
    for (SensorType sensorType : SensorType.values()) {
      if (sensorType.getHardwareId() != null
          && sensorType.getHardwareId().equals(type)) {
        hardwareIdLookupMap.put(type, sensorType);
        return sensorType;
      }
    }
    return null;
  }

  /**
   * @return List of all sensors that are "trigger" sensors
   */
  public static List<SensorType> findTriggerSensors() {
    // A new list is built on each call, so callers may modify it freely.
    List<SensorType> result = new ArrayList<>();
    for (SensorType sensorType : SensorType.values()) {
      if (sensorType.isTriggerSensor) {
        result.add(sensorType);
      }
    }
    return result;
  }

  /**
   * For example, "CPU part" becomes "cpu part", then "cpu_part", which matches CPU_PART; a key
   * already starting with "cpu_" keeps its prefix. Only spaces are replaced, and a null key
   * throws.
   */
  public static SensorType findCpuSensorTypeByKey(String key) {
    // normalize the key and prepend a standard prefix
    key = key.toLowerCase().replaceAll(" ", "_");
    key = key.startsWith("cpu_") ? key : "cpu_" + key;
    return findById(key);
  }

  public static SensorType findMemSensorTypeByKey(String key) {
    // No normalization: "MemTotal" finds MEM_TOTAL, but "memtotal" returns null.
    return findById("mem_" + key);
  }

  /**
   * Case-sensitive exact match on the ID, with hits cached in idLookupMap.
   */
  private static SensorType findById(String id) {
    SensorType result = idLookupMap.get(id);
    if (result != null) {
      return result;
    }

    for (SensorType sensorType : SensorType.values()) {
      if (sensorType.getId().equals(id)) {
        idLookupMap.put(id, sensorType);
        return sensorType;
      }
    }
    return null;
  }

}
