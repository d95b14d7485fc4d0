-- ARGV: the living proxy ids. Returns server, player name, server, player name, ...
local result = {}

for _, proxy in ipairs(ARGV) do
    for _, uuid in ipairs(redis.call('SMEMBERS', 'proxy:' .. proxy .. ':online')) do
        local server = redis.call('HGET', 'player:' .. uuid, 'server')

        if server then
            table.insert(result, server)
            table.insert(result, redis.call('HGET', 'uuids-names', uuid) or uuid)
        end
    end
end

return result
