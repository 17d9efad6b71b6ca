-- Prosody, the real XMPP server from Debian's packages, set up for the app on 127.0.0.1:5222.
-- stubs/start copies this file into the state folder with @STATE@ replaced by that folder's path.
run_as_root = true
data_path = "@STATE@/prosody"
pidfile = "@STATE@/prosody.pid"
admin_socket = "@STATE@/prosody.sock"
log = { info = "@STATE@/prosody.log" }
certificates = "@STATE@"

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_require_encryption = true
authentication = "internal_plain"
smacks_hibernation_time = 60

modules_enabled = {
    "roster"; "saslauth"; "tls"; "disco"; "presence"; "message"; "iq";
    "smacks"; "ping"; "offline"; "posix"; "admin_shell";
}
modules_disabled = { "s2s" }

VirtualHost "localhost"
    ssl = { certificate = "@STATE@/cert.pem"; key = "@STATE@/key.pem" }
