# Part of the device stand-in (su, pm, am, ps in this folder): the state file that they read and
# change, one third-party package a line, as stubs/device/packages.txt gives it:
#   package label enabled|disabled running|stopped task|- stops|survives
STATE=${DEVICE_STATE:?DEVICE_STATE names the device state file}

# update PACKAGE AWK-RULE: rewrites the state file with the rule applied to its lines.
update() {
    awk -v p="$1" "$2"' { print }' "$STATE" > "$STATE.new" && mv "$STATE.new" "$STATE"
}
