#!/bin/bash
# Mounts a machine's data, WIJ and journal volumes; run over ssh from ~/ICM.
# For X in DATA, WIJ, JOURNAL1, JOURNAL2: device ICM_X_DEVICE_NAME (under /dev) gets file system
# ICM_FILE_SYSTEM unless it has one and is mounted at ICM_X_MOUNT_POINT, also in /etc/fstab.
# Device "existing": the volume is already in place, its mount point is only made if missing;
# "null" or none: no such volume. Messages go to stdout; failure is the exit code.
exec 2>&1
set -e
[ "$(id -u)" = 0 ] && SUDO= || SUDO=sudo

for volume in DATA WIJ JOURNAL1 JOURNAL2; do
  device_name="ICM_${volume}_DEVICE_NAME"; mount_point="ICM_${volume}_MOUNT_POINT"
  device="${!device_name}"; mount="${!mount_point}"
  case "$device" in
    ""|null) continue ;;
    existing) $SUDO mkdir -p "$mount"; continue ;;
  esac
  [ -b "/dev/$device" ] || { echo "Error: device /dev/$device not found"; exit 1; }
  mountpoint -q "$mount" 2> /dev/null && continue
  $SUDO blkid "/dev/$device" > /dev/null || $SUDO mkfs -t "${ICM_FILE_SYSTEM:-xfs}" "/dev/$device" > /dev/null
  $SUDO mkdir -p "$mount"
  $SUDO mount "/dev/$device" "$mount"
  echo "/dev/$device $mount ${ICM_FILE_SYSTEM:-xfs} defaults,nofail 0 2" | $SUDO tee -a /etc/fstab > /dev/null
  echo "Mounted /dev/$device at $mount"
done
